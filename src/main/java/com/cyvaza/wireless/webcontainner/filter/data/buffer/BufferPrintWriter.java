package com.cyvaza.wireless.webcontainner.filter.data.buffer;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;

/**
 * 写入BufferServletOutputStream的PrintWriter, 可以更换编码
 */
public class BufferPrintWriter extends PrintWriter {
	private final BufferServletOutputStream stream;

	public BufferPrintWriter(BufferServletOutputStream out, String encoding) {
		super(writer(out, encoding));
		this.stream = out;
	}

	private static OutputStreamWriter writer(BufferServletOutputStream out, String encoding) {
		return encoding == null ? new OutputStreamWriter(out) : new OutputStreamWriter(out, Charset.forName(encoding));
	}

	/**
	 * 先flush, 再以新编码包装同一个输出流; 空白或不支持的编码不做改变
	 */
	public void setCharacterEncoding(String enc) {
		try {
			if (enc == null || !Charset.isSupported(enc.trim())) {
				return;
			}
		} catch (IllegalArgumentException e) {
			return;
		}
		flush();
		synchronized (lock) {
			out = writer(stream, enc.trim());
		}
	}
}
