package com.cyvaza.wireless.webcontainner.filter.data.buffer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;

public class BufferServletOutputStream extends ServletOutputStream {
	private ByteArrayOutputStream m_out = null;

	/**
	 * Constructor
	 * 
	 * @param response
	 *            HttpServletResponse
	 */
	public BufferServletOutputStream(HttpServletResponse response) {
		this.m_out = new ByteArrayOutputStream();
	}

	/**
	 * Get local OutputStream
	 * 
	 * @return OutputStream
	 */
	public OutputStream getOutputStream() {
		return this.m_out;
	}

	/**
	 * Definte the write function
	 */
	public void write(int b) throws IOException {
		this.m_out.write(b);
	}

	/**
	 * Definte the close function
	 * 
	 * @throws IOException
	 */
	public void close() throws IOException {
		this.m_out.close();
	}

	/**
	 * Definte the flush operation
	 */
	public void flush() throws IOException {
		this.m_out.flush();
	}

	/**
	 * Get byted array of the buffer
	 * 
	 * @return Bytes of buffer
	 */
	public byte[] getByteArray() {
		return this.m_out.toByteArray();
	}

	/**
	 * Clear the buffer
	 */
	public void reset() {
		this.m_out.reset();
	}

	public boolean isReady(){return true;}

	public void setWriteListener(WriteListener l){}
}
