package com.cyvaza.wireless.util.rasdial;

import com.cyvaza.wireless.util.exec.Command;

import java.nio.charset.Charset;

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
        // 参数列表直接执行 rasdial，不经过 cmd 解析
        String[] cmd = {"rasdial", connectName, userName, password};
        // Output is decoded as GBK so the Chinese status phrases checked below can be matched.
        String res = new String(Command.commandByteArray(cmd, null, null), Charset.forName("GBK"));
        // Success requires "已连接" after the first character of the output; any other output,
        // including empty, is appended to errorMsg.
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
        String[] cmd = {"rasdial", connectName, "/disconnect"};
        String res = new String(Command.commandByteArray(cmd, null, null), Charset.forName("GBK"));
        // Any output lacking "没有连接" counts as success, including unexpected output.
        if (res != null && res.indexOf("没有连接") < 0) {
            ok = true;
        } else if (errorMsg != null) {
            errorMsg.append(res);}
        return ok;
    }
}
