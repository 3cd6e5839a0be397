/*
 * Buffers written bytes as a queue of copied chunks with a running byte total, so callers can peek
 * at bytes by offset or consume them from the front. Writes append a copy of the input, while
 * getBytes and remove take bytes from the front. When a request ends inside a chunk, that chunk is
 * split and its unread tail is pushed back to the head. The number helpers decode fixed-width
 * values through Tools.byteArrayToNumber and return 0 when too few bytes are available. Every
 * change to the list or the count happens under the object's own lock.
 */
package com.cyvaza.wireless.util.cache.stream;

import com.cyvaza.wireless.util.Tools;

import java.util.LinkedList;

// 多字节的输出流缓存，readBytes读的时候不删除，getBytes读后删除
public class ByteCacheOutputStream
{
	/**
	 * Chunks in write order. close sets this to null, after which writes do nothing and reads
	 * return null or 0.
	 */
	private LinkedList<byte[]> data = new LinkedList<byte[]>();
	
	/**
	 * Total bytes held across all chunks in data, adjusted on every add, split and removal.
	 */
	private int count = 0;
	
	public void write(byte[] b)
	{
		if (b != null && b.length > 0)
			write(b, 0, b.length);
	}

	public void write(byte b[], int off, int len)
	{
		if (data != null && b!=null && b.length>0 && len != 0)
		{
			if (off < 0 || off > b.length-1 || len > 0 && off+len > b.length)
				throw new IndexOutOfBoundsException();
			// A negative len means up to the end of the array, e.g. length 10 and off 3 gives len
			// 7.
			if (len < 0) len = b.length - off;
			// The bytes are copied before locking, so the buffered chunk is independent of the
			// caller's array.
			byte[] buf = new byte[len];
			System.arraycopy(b, off, buf, 0, len);
			synchronized(this)
			{
				data.addLast(buf);
				count += buf.length;
			}
		}
	}
	
	public byte[] readBytes(int from, int len)
	{
		if (data == null || len == 0 || from < 0)
			return null;
		byte[] b = null;
		int l = 0;
		byte[] buf = null;
		synchronized(this)
		{
			if (count <= 0 || from >= count)
				return null;
			// A negative or too large len is clipped to what lies after from, e.g. count 10, from
			// 6, len 8 gives 4.
			if (len < 0 || len > count-from) len = count-from;
			buf = new byte[len];
			for (int i = 0, begin = 0; i < data.size() && begin < len; i++)
			{
				b = data.get(i);
				// Chunks lying before the offset are skipped by reducing from. After the first
				// copy, from is 0, so later chunks are read from their start.
				if (from > b.length) 
				{
					from -= b.length;
				}
				else
				{
					l = len - begin;
					if (l > b.length - from) l = b.length - from;
					System.arraycopy(b, from, buf, begin, l);
					from = 0;
					begin += l;
				}
			}
		}
		return buf;
	}
	
	public byte[] getBytes(int len)
	{
		if (data == null || len == 0)
			return null;
		byte[] b = null;
		byte[] buf = null;
		byte[] bb = null;
		int l = 0;
		synchronized(this)
		{
			if (count <= 0)
				return null;
			if (len < 0 || len > count) len = count;
			buf = new byte[len];
			for (int begin = 0; begin < len;)
			{
				b = data.removeFirst();
				count -= b.length;
				l = len - begin;
				if (l > b.length) l = b.length;
				// If the request ends inside this chunk, its unread tail goes back to the head and
				// back into count. For example, with a 5-byte chunk and 3 bytes still wanted, 3
				// are copied and a 2-byte tail is re-queued.
				if (b.length > l)
				{
					bb = new byte[b.length - l];
					System.arraycopy(b, l, bb, 0, bb.length);
					data.addFirst(bb);
					count += bb.length;
				}
				System.arraycopy(b, 0, buf, begin, l);
				begin += l;
			}
		}
		return buf;
	}
	
	public void remove(int len)
	{
		if (data == null || len == 0)
			return;
		byte[] b = null;
		byte[] bb = null;
		int l = 0;
		synchronized(this)
		{
			if (count <= 0)
				return;
			// Works the same way as getBytes but discards the bytes instead of copying them out.
			if (len < 0 || len > count) len = count;
			for (int begin = 0;begin < len;)
			{
				b = data.removeFirst();
				count -= b.length;
				l = len - begin;
				if (l > b.length) l = b.length;
				if (b.length > l)
				{
					bb = new byte[b.length - l];
					System.arraycopy(b, l, bb, 0, bb.length);
					data.addFirst(bb);
					count += bb.length;
				}
				begin += l;
			}
		}
	}
	
	public short readShort(int from)
	{
		return (short)readNumber(from, 2);
	}
	
	public short getShort()
	{
		return (short)getNumber(2);
	}
	
	public int readInt(int from)
	{
		return (int)readNumber(from, 4);
	}
	
	public int getInt()
	{
		return (int)getNumber(4);
	}
	
	public long readLong(int from)
	{
		return readNumber(from, 8);
	}
	
	public long getLong()
	{
		return getNumber(8);
	}
	
	/**
	 * Peeks without consuming. It returns 0 when fewer than len bytes exist after from, which
	 * looks the same as a stored zero.
	 */
	public long readNumber(int from, int len)
	{
		byte[] b = readBytes(from, len);
		if (b != null && b.length == len)
			return Tools.byteArrayToNumber(b, len);
		else
			return 0;
	}
	
	/**
	 * When fewer than len bytes are buffered, getBytes still removes all of them and the result is
	 * 0.
	 */
	public long getNumber(int len)
	{
		byte[] b = getBytes(len);
		if (b != null && b.length == len)
			return Tools.byteArrayToNumber(b, len);
		else
			return 0;
	}
	
	public void reset()
	{
		synchronized(this)
		{
			if (data != null)
				data.clear();
			count = 0;
		}
	}

	/**
	 * Unlike reset, this nulls data, so the stream cannot be used afterwards.
	 */
	public void close()
	{
		synchronized(this)
		{
			if (data != null)
				data.clear();
			count = 0;
			data = null;
		}
	}
	
	public int size()
	{
		synchronized(this)
		{
			return count;
		}
	}
}
