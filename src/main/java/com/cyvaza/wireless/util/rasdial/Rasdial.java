package com.cyvaza.wireless.util.rasdial;

import com.cyvaza.wireless.util.exec.Command;

/**
 * window拨号执行命令类 rasdial
 */
public class Rasdial {

    /**
     * 通过rasdial进行拨号
     * 
     * @param connectName
     *            连接名称
     * @param userName
     *            用户名
     * @param password
     *            密码
     * @param errorMsg 返回错误信息
     * @return
     */
    public static boolean connect(String connectName, String userName,
                                  String password, StringBuffer errorMsg) {
        boolean ok = false;
        StringBuffer cmd = new StringBuffer("cmd /c rasdial ");
        cmd.append(" \"").append(connectName).append("\" \"").append(userName).append("\" \"").append(password).append('"');
        String res = Command.commandString(cmd.toString(), "GBK");
        if (res != null && res.indexOf("已连接") > 0) {
            ok = true;
        } else if (errorMsg != null) {
            errorMsg.append(res);}
        return ok;
    }

    /**
     * 断开连接
     * 
     * @param connectName
     *            连接名称
     * @param errorMsg 返回错误信息
     * @return
     */
    public static boolean disconnect(String connectName, StringBuffer errorMsg) {
        boolean ok = false;
        StringBuffer cmd = new StringBuffer("cmd /c rasdial ");
        cmd.append(" \"").append(connectName).append("\"").append(" /disconnect");
        String res = Command.commandString(cmd.toString(), "GBK");
        if (res != null && res.indexOf("没有连接") < 0) {
            ok = true;
        } else if (errorMsg != null) {
            errorMsg.append(res);}
        return ok;
    }
}
