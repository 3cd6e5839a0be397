/*
 * Command-line filter that converts text between character sets or URL-encodes it. main parses the
 * flags into fields. It then handles either the single -s string or standard input line by line
 * through read and printLine. -f names the source charset, -t the target charset, and -e switches
 * the output to URL-encoding with the given charset. Results are written to standard output as raw
 * bytes.
 */
package com.cyvaza.wireless.util.reader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class JspReader {
    private String m_enfrom;
    private String m_ento;
    private String m_str;
    private String m_encodePar;
    private final static String ARG_ENCODE_FROM = "-f";
    private final static String ARG_ENCODE_TO = "-t";
    private final static String ARG_STRING = "-s";
    private final static String ARG_ENCODE_PAR = "-e";
    
    private JspReader(String[] args){
        getArgs(args);
    }
    private void getArgs(String[] args){
        if(args!=null){
            // Stops one short of the end because each flag consumes the next argument; a flag
            // whose value is missing or empty is skipped, as are unknown tokens. Example:
            // {"-f","GBK","-t","UTF-8"} sets m_enfrom to "GBK" and m_ento to "UTF-8".
            for(int i=0;i<args.length-1;i++){
                if(args[i]==null || args[i].equals(""))
                    continue;
                if(args[i+1]==null || args[i+1].equals(""))
                    continue;
                if(args[i].equals(ARG_ENCODE_FROM))
                    m_enfrom = args[++i].trim();
                else if(args[i].equals(ARG_ENCODE_TO))
                    m_ento = args[++i].trim();
                else if(args[i].equals(ARG_STRING))
                    m_str = args[++i].trim();
                else if(args[i].equals(ARG_ENCODE_PAR))
                    m_encodePar = args[++i].trim();
            }
        }
    }
    private void read() throws IOException{
        if(System.in!=null){
            int num = 0;
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // Reads one byte at a time so each line can be cut right after its LF byte; the LF
            // stays in the line, and any tail without an LF is printed once input ends.
            byte[] buf = new byte[1];
            while((num=System.in.read(buf))>0){
                buffer.write(buf,0,num);
                if(buf[0]==0x0A){
                    printLine(buffer);
                    buffer.reset();
                }
            }
            printLine(buffer);
            System.in.close();
            buffer.close();
        }
    }
    private void printEncodePar(String s){
        try {
            System.out.write(encodePar(s).getBytes());
        } catch (Exception e) {
            ;//do nothing
        }
    }
    /**
     * Transcodes with encodeSString, then URL-encodes using the -e charset, or UTF-8 when none is
     * set; any failure returns the input unchanged.
     */
    private String encodePar(String s){
        if(s==null)
            return s;
        try {
            return URLEncoder.encode(encodeSString(s,m_enfrom,m_ento),(m_encodePar==null? "UTF-8":m_encodePar));
        } catch (Exception e) {
            return s;
        }
    }
    private void encodeString() throws IOException{
        if(m_str!=null){
            System.out.write(encodeString(m_str,m_enfrom,m_ento));
        }
    }
    /**
     * Takes the string's bytes in encodefrom, or the platform default if that is null or unknown,
     * and decodes them as encodeto; an unknown encodeto leaves the string as it was.
     */
    private String encodeSString(String str,String encodefrom,String encodeto){
        if(str==null || str.equals(""))
            return str;
        byte[] b =null;
        if(encodefrom!=null){
            try {
                b=str.getBytes(encodefrom);
            } catch (Exception e) {
                b=null;
            }
        }
        if(b==null){
            b=str.getBytes();
        }
        if(b==null)
            return str;
        if(encodeto!=null){
            try {
                str = new String(b,encodeto);
            } catch (Exception e) {
                ; //do nothing
            }
        }            
        return str;
    }
    /**
     * Same steps as encodeSString, but the decoded text is encoded again in encodeto; an unknown
     * encodeto returns the bytes from the first step.
     */
    private byte[] encodeString(String str,String encodefrom,String encodeto){
        if(str==null || str.equals(""))
            return new byte[0];
        byte[] b =null;
        if(encodefrom!=null){
            try {
                b=str.getBytes(encodefrom);
            } catch (Exception e) {
                b=null;
            }
        }
        if(b==null){
            b=str.getBytes();
        }
        if(b==null)
            return new byte[0];
        if(encodeto!=null){
            try {
                str = new String(b,encodeto);
                b=str.getBytes(encodeto);
            } catch (Exception e) {
                ; //do nothing
            }
        }            
        return b;
    }
    
    private void printLine(ByteArrayOutputStream buffer)throws IOException{
        if(buffer!=null){
            buffer.flush();
            if(buffer.size()>0){
                // Without -e the raw line bytes are transcoded; with -e they are decoded with -f
                // and URL-encoded, so the trailing LF becomes "%0A" in the output.
                if(m_encodePar==null){
                    System.out.write(encode(buffer.toByteArray()));
                }else{
                    printEncodePar(sencode(buffer.toByteArray()));
                }
            }
        }
    }
    
    /**
     * 按 m_enfrom 将字节解码为字符串
     */
    private String sencode(byte[] strbuf){
        // Returns null for empty input or an unknown -f charset, and printEncodePar then prints
        // nothing for that line.
        if(strbuf==null || strbuf.length<=0)
            return null;
        try {
            if(m_enfrom!=null)
                return new String(strbuf,m_enfrom);
            return new String(strbuf);
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Decodes with -f, or the platform default, and re-encodes with -t; with no -t the bytes go
     * through the platform default both ways, and an unknown charset name yields null.
     */
    private byte[] encode(byte[] strbuf){
        if(strbuf==null || strbuf.length<=0)
            return null;
        try {
            if (m_ento!=null){
                if(m_enfrom!=null)
                    return new String(strbuf,m_enfrom).getBytes(m_ento);
                return new String(strbuf).getBytes(m_ento);
            }
            return new String(strbuf).getBytes();
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }
    /**
     * -e decides the output form and -s decides the input: the given string when present,
     * otherwise standard input.
     */
    public static void main(String[] args) throws IOException{
        JspReader rd = new JspReader(args);
        if(rd.m_encodePar!=null){
            if(rd.m_str==null)
                rd.read();
            else
                rd.printEncodePar(rd.m_str);
        }else{
            if(rd.m_str==null)
                rd.read();
            else
                rd.encodeString();
        }
    }
}
