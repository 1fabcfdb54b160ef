/*
 * Keeps one cached resource: its address, a storage key, a content digest, a relative expiry time
 * and a bit field of flags, plus an optional open stream of its bytes. Response headers, or a
 * record read by readFields, set the flags and the expiry. attach then takes a stream and, for
 * disk-backed entries, writes it into the CacheStore under the key and marks the entry committed.
 * open later reopens those bytes and parses them into an image, PageContext or Document according
 * to the type bits. writeFields and readEntry move the index record, and the static cacheManager
 * must be assigned before entries are attached, invalidated or flushed.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

public final class CacheEntry
{
	/**
	 * Bit field read by the methods below: bits 0-1 pick the parse type in open, bits 4-6 hold the
	 * priority, 0x100 is cleared while revalidation is required, 0x200 marks storable, 0x400 heap
	 * only, 0x800 committed to the store and 0x1000 invalid.
	 */
	public short flags;
	/**
	 * Seconds after PageEngine.startTimeSeconds; zero or below counts as expired. writeFields
	 * stores it as an absolute value and readEntry converts it back.
	 */
	public int expiresAt;
	private LimitedInputStream stream;
	private String key;
	private long digestLow;
	private long digestHigh;
	private int digestExtra;
	public Uri url;
	/**
	 * Byte length taken from the attached stream's initialLength and written into the index
	 * record.
	 */
	public int size;
	/**
	 * Index shared by every entry; invalidate, commitToStore, updateFromConnection and the
	 * cache-flush header all call into it, so it has to be assigned first.
	 */
	public static CacheIndex cacheManager;
	private CacheStore store;

	/**
	 * Used by readEntry to rebuild an entry whose data already sits in the store under the given
	 * key.
	 */
	private CacheEntry(Uri uri, String s)
	{
		url = uri;
		key = s;
		store = CacheStore.getStore(key);
	}

	/**
	 * The key joins "c", the URL hash in hex, "_" and the hex high and low halves of the current
	 * millisecond time, so a URL hashing to 0x1a2b gets a key starting "c1a2b_", and a later fetch
	 * of it at another millisecond gets a separate key.
	 */
	public CacheEntry(Uri uri)
	{
		url = uri;
		long timeNow = System.currentTimeMillis();
		String hash = Integer.toHexString(url.hashCode());
		String timeHigh = Integer.toHexString((int)(timeNow >> 32));
		String timeLow = Integer.toHexString((int)(timeNow & 0xffffffffL));
		key = (new StringBuffer()).append("c").append(hash).append("_").append(timeHigh).append(timeLow).toString();
		store = CacheStore.getStore(key);
	}

	private int getType()
	{
		return flags & 3;
	}

	public final void addFlags(int i)
	{
		flags |= i;
	}

	public final boolean isValid()
	{
		return (flags & 0x1000) == 0;
	}

	/**
	 * Sets the invalid bit and releases the stream; a storable, committed entry is also evicted
	 * from the index. attach clears the invalid bit again.
	 */
	public final void invalidate()
	{
		flags |= 0x1000;
		if(stream != null)
			try
			{
				stream.close();
			}
			catch(Throwable _ex) { }
		stream = null;
		if(isStorable())
			if(isCommitted())
				cacheManager.evict(this);
	}

	/**
	 * Priority lives in bits 4-6; a value of 0 there, the state before any priority is applied,
	 * reads as 5.
	 */
	public final int getPriority()
	{
		int k;
		return (k = flags >> 4 & 7) != 0 ? k : 5;
	}

	/**
	 * Clears bits 4-6 first (-113 is the complement of 0x70) before storing val there; callers
	 * pass only 1 to 5, so the value fits the three bits.
	 */
	private void setPriority(int val)
	{
		flags &= -113;
		flags |= val << 4;
	}

	/**
	 * A false argument sets 0x100 and true clears it; since mustRevalidate reports true while
	 * 0x100 is clear, setNoCache(true) turns revalidation on and a positive max-age turns it off.
	 */
	private void setNoCache(boolean flag)
	{
		if(!flag)
			flags |= 0x100;
		else
			flags &= -257;
	}

	public final boolean mustRevalidate()
	{
		return (flags & 0x100) == 0;
	}

	/**
	 * Compares the current second against expiresAt shifted back by startTimeSeconds: with a start
	 * of 1000 and expiresAt 560, the entry expires once the clock passes second 1560. A
	 * non-positive expiresAt always counts as expired.
	 */
	public final boolean isExpired()
	{
		if(expiresAt > 0)
			if(System.currentTimeMillis() / 1000L > (long)expiresAt + PageEngine.startTimeSeconds)
				return true;
			else
				return false;
		else
			return true;
	}

	/**
	 * Stores the expiry relative to startTimeSeconds so it fits an int: at second 1500 with a
	 * start of 1000 and dur 60, expiresAt becomes 560.
	 */
	private void setExpiry(int dur)
	{
		expiresAt = (int)(System.currentTimeMillis() / 1000L + (long)dur - PageEngine.startTimeSeconds);
	}

	public final void attach(LimitedInputStream stream)
		throws IOException
	{
		attach(stream, true);
	}

	/**
	 * Replaces any earlier stream, closing it first. A negative initialLength means the length is
	 * not known yet, so bufferAll runs before commitToStore; an IOException in either step is
	 * dropped. The invalid bit is cleared last, so an entry invalidated earlier becomes usable
	 * again even when storing failed.
	 */
	public final void attach(LimitedInputStream stream, boolean update)
		throws IOException
	{
		if(this.stream != null)
			try
			{
				this.stream.close();
			}
			catch(Throwable _ex) { }
		this.stream = stream;
		if(this.stream != null)
			try 
			{
				size = this.stream.initialLength;
				if(size < 0)
					this.stream.bufferAll();
				commitToStore(update);
			}
			catch(IOException _ex) { }
		flags &= -4097;
	}

	/**
	 * Needs ensureOpen to supply a stream, either the attached one or one reopened from the store.
	 * The stream is closed and cleared after every parse, so the next call reads the stored bytes
	 * again. Returns null when the entry is invalid or has no data.
	 */
	public final synchronized Object open(PageEngine pageengine)
		throws IOException
	{
		if(ensureOpen()) 
		{
			StreamTreeReader streamtreereader;
			switch(getType()) 
			{
            
			case 1: // '\001'
				ImageHolder image = null;
				// An IllegalArgumentException from decoding yields null; parse errors from
				// StreamTreeReader propagate after the stream is closed.
				try
				{
					image = ImageHolder.loadImage(stream);
				}
				catch(IllegalArgumentException _ex) { }
				finally
				{
					try
					{
						stream.close();
					}
					catch(Throwable _ex) { }
					stream = null;
				}
				return image;

			case 3: // '\003'
				// Type 3 builds a PageContext tied to this URL and engine; types 0 and 2 build a
				// plain Document.
				PageContext ctx = new PageContext(pageengine.constantPool);
				ctx.schema = url;
				ctx.m_browser = pageengine;
				streamtreereader = new StreamTreeReader();
				ctx.setStrict(true);
				try
				{
					streamtreereader.read(ctx, stream);
				}
				finally
				{
					try
					{
						stream.close();
					}
					catch(Throwable _ex) { }
					stream = null;
				}
				return ctx;

			case 0: // '\0'
			case 2: // '\002'
				Document doc = new Document(pageengine.constantPool);
				streamtreereader = new StreamTreeReader();
				doc.setStrict(true);
				try
				{
					streamtreereader.read(doc, stream);
				}
				finally
				{
					try
					{
						stream.close();
					}
					catch(Throwable _ex) { }
					stream = null;
				}
				return doc;
			}
		}
		return null;
	}

	private void setDigest(long low, long high, int extra)
	{
		digestLow = low;
		digestHigh = high;
		digestExtra = extra;
	}

	/**
	 * Gives null when no digest was set. Otherwise prints the top 16 bits of digestExtra unpadded,
	 * then nine 16-bit groups padded to four hex digits, from the low half of digestExtra down
	 * through digestHigh to digestLow: digestExtra 0x10002, digestHigh 0 and digestLow 1 give "1",
	 * "0002", seven groups of "0000" and finally "0001".
	 */
	public final String getDigest()
	{
		if(digestLow == 0L && digestHigh == 0L && digestExtra == 0)
			return null;
		StringBuffer sb = new StringBuffer();
		sb.append(Integer.toHexString(digestExtra >>> 16));
		sb.append(toHexString(digestExtra & 0xffff));
		sb.append(toHexString((int)(digestHigh >>> 48 & 0xffff)));
		sb.append(toHexString((int)(digestHigh >>> 32 & 0xffff)));
		sb.append(toHexString((int)(digestHigh >>> 16 & 0xffff)));
		sb.append(toHexString((int)(digestHigh >>> 0 & 0xffff)));
		sb.append(toHexString((int)(digestLow >>> 48 & 0xffff)));
		sb.append(toHexString((int)(digestLow >>> 32 & 0xffff)));
		sb.append(toHexString((int)(digestLow >>> 16 & 0xffff)));
		sb.append(toHexString((int)(digestLow >>> 0 & 0xffff)));
		return sb.toString();
	}

	/**
	 * Left-pads to four hex digits, so 0xab becomes "00ab"; longer strings pass through unchanged,
	 * but callers only pass 16-bit values.
	 */
	private static String toHexString(int i)
	{
		String s;
		if((s = Integer.toHexString(i)).length() != 4)
		{
			StringBuffer sb = new StringBuffer();
			int lim = 4 - s.length();
			for(int count = 0; count < lim; count++)
				sb.append('0');

			sb.append(s);
			return sb.toString();
		}
		else
			return s;
	}

	public final void setStorable(boolean flag)
	{
		if(flag)
			flags |= 0x200;
		else
			flags &= -513;
	}

	public final boolean isStorable()
	{
		return (flags & 0x200) != 0;
	}

	/**
	 * Disk-backed means storable without the 0x400 heap bit; only such entries are committed to
	 * the store or written by writeFields.
	 */
	public final boolean isDiskBacked()
	{
		return isStorable() && (flags & 0x400) == 0;
	}

	public final void setDiskBacked(boolean flag)
	{
		if(flag)
			flags &= -1025;
		else
			flags |= 0x400;
	}

	public final boolean isCommitted()
	{
		return (flags & 0x800) != 0;
	}

	/**
	 * Reads this layout: a digest flag followed by two longs and an int, then a no-cache flag;
	 * without no-cache come a max-age, a priority byte, an optional storage hint and a
	 * must-revalidate flag. Max-age is applied first, so a non-positive age leaves the entry
	 * non-storable only until a later priority or must-revalidate turns storable back on.
	 */
	public final void readFields(DataInputStream in)
		throws IOException
	{
		if(in.readBoolean())
		{
			long digestLow = in.readLong();
			long digestHigh = in.readLong();
			int digestExtra = in.readInt();
			setStorable(true);
			setDigest(digestLow, digestHigh, digestExtra);
		}
		boolean noCache = in.readBoolean();
		if(!noCache) 
		{
			int maxAge = in.readInt();
			applyMaxAge(null, maxAge);
			byte priority;
			if((priority = in.readByte()) > 0)
				applyPriority(null, (int)priority);
			if(in.readBoolean())
			{
				String storage = in.readUTF();
				applyStorageHint(storage);
			}
			if(in.readBoolean())
			{
				setStorable(true);
				setNoCache(true);
			}
		}
		else
		{
			setStorable(false);
		}
	}

	/**
	 * Remembers whether data was already committed. If header handling clears that bit, the stored
	 * bytes under the key are deleted, and any previously committed entry causes the index to be
	 * saved so it matches the new flags.
	 */
	public final void updateFromConnection(StreamConnection con)
		throws IOException
	{
		boolean wasCommitted = isCommitted();
		parseHeaders(con);
		if(!isCommitted() && wasCommitted)
			store.delete(key);
		if(wasCommitted)
			cacheManager.saveEntries();
	}

	/**
	 * Only HTTP connections are read, and their headers are walked by index until
	 * getHeaderFieldKey returns null. A no-cache directive or a flush of everything ends the walk,
	 * so the headers after it are ignored.
	 */
	private final void parseHeaders(StreamConnection stream)
		throws IOException
	{
		if(HttpConnector.isHttp(stream))
		{
			HttpConnection connection = (HttpConnection)stream;
			// Digest header
			for(int index = 0; ; index++)
			{
				String key = null;
				if((key = connection.getHeaderFieldKey(index)) == null)
					break;
				if(TextUtil.equalsIgnoreCase(key, "digest")) 
				{
					String raw;
					long digestLow = 0L;
					long digestHigh = 0L;
					int digestExtra = 0;
					// The digest value is split from the right into up to five 8-digit hex chunks:
					// the last two form digestLow, the next two digestHigh and the fifth
					// digestExtra. A 10-digit value leaves p12 at 2 and p11 at 0, so digestLow is
					// the last eight digits ORed with the first two shifted up 32 bits. A non-hex
					// chunk skips the digest.
					int len = (raw = connection.getHeaderField(index)).length();
					int p12 = Math.max(len - 8, 0);
					int p11 = Math.max(p12 - 8, 0);
					int p10 = Math.max(p11 - 8, 0);
					int p9 = Math.max(p10 - 8, 0);
					int p8 = Math.max(p9 - 8, 0);
					try
					{
						if(len > 0)
						{
							digestLow = Long.parseLong(raw.substring(p12, len), 16);
							if(p12 > 0)
								digestLow |= Long.parseLong(raw.substring(p11, p12), 16) << 32;
							if(p11 > 0)
							{
								digestHigh = Long.parseLong(raw.substring(p10, p11), 16);
								if(p10 > 0)
									digestHigh |= Long.parseLong(raw.substring(p9, p10), 16) << 32;
								if(p9 > 0)
								{
									digestExtra = (int)(Long.parseLong(raw.substring(p8, p9), 16) & 0xffffffffL);
									if(p8 != 0)
										break;
								}
							}
						}
						setStorable(true);
						setDigest(digestLow, digestHigh, digestExtra);
					}
					catch(NumberFormatException _ex) { }
				}
				// Flush header
				if(TextUtil.equalsIgnoreCase(key, "cache-flush")) 
				{
					String raw = connection.getHeaderField(index);
					// The flush removes other entries from the index, then this entry is made
					// non-storable and invalidated as well.
					boolean invalidated = applyFlush(raw);
					setStorable(false);
					invalidate();
					if(invalidated)
					{
						cacheManager.saveEntries();
						break;
					}
				}
				else
				// Cache-Control headers
				if(TextUtil.equalsIgnoreCase(key, "cache-control"))
				{
					String raw = connection.getHeaderField(index);
					// Directives are split on commas or semicolons, and each is either name=value
					// or a bare name, so "max-age=60; priority=P2" applies a 60-second expiry and
					// priority 2.
					Tokenizer tz = new Tokenizer(raw, ",;");
					do
					{
						if(!tz.hasMoreTokens())
							break;
						String tok = null;
						String lhs;
						String rhs;
						int pos;
						if((pos = (tok = tz.nextToken()).indexOf('=')) > 0)
						{
							lhs = tok.substring(0, pos);
							rhs = tok.substring(pos + 1);
						}
						else
						{
							lhs = tok;
							rhs = "";
						}
						lhs = lhs.trim();
						rhs = rhs.trim();
						if(TextUtil.equalsIgnoreCase(lhs, "max-age"))
							applyMaxAge(rhs, 0);
						else
						if(TextUtil.equalsIgnoreCase(lhs, "no-cache"))
						{
							setStorable(false);
							// Returning here leaves every later directive and header unread.
							return;
						}
						else
						if(TextUtil.equalsIgnoreCase(lhs, "must-revalidate"))
						{
							setStorable(true);
							setNoCache(true);
						}
						else
						if(TextUtil.equalsIgnoreCase(lhs, "priority"))
							applyPriority(rhs, 0);
						else
						if(TextUtil.equalsIgnoreCase(lhs, "storage"))
							applyStorageHint(rhs);
					} while(true);
				}
				else
				// Priority header
				if(TextUtil.equalsIgnoreCase(key, "priority"))
				{
					String raw = connection.getHeaderField(index);
					applyPriority(raw, 0);
				}
				else
				// Storage header
				if(TextUtil.equalsIgnoreCase(key, "storage"))
				{
					String raw = connection.getHeaderField(index);
					applyStorageHint(raw);
				}
			}
		}
	}

	/**
	 * The value "all" empties the index and reports true; any other non-empty value removes
	 * entries by that prefix and reports false, and null or empty changes nothing and reports
	 * false.
	 */
	public static boolean applyFlush(String raw)
	{
		if("all".equals(raw))
		{
			cacheManager.removeAll();
			return true;
		}
		if(raw != null && raw.length() > 0)
			cacheManager.removeByPrefix(raw);
		return false;
	}

	/**
	 * A header passes raw, while a stored record passes duration with raw null. A positive age
	 * sets 0x100 and the expiry; a zero, negative or unparseable age leaves the entry
	 * non-storable.
	 */
	private void applyMaxAge(String raw, int duration)
	{
		setStorable(true);
		if(raw != null)
			try
			{
				duration = Integer.parseInt(raw);
			}
			catch(NumberFormatException _ex)
			{
				duration = 0;
			}
		if(duration > 0)
		{
			setNoCache(false);
			setExpiry(duration);
		}
		if(duration <= 0)
		{
			setStorable(false);
		}
	}

	/**
	 * Accepts an optional leading P, so "P3" gives 3; values outside 1 to 5, or ones that are not
	 * numbers, leave the priority unchanged, though the entry is still marked storable.
	 */
	private void applyPriority(String raw, int pri)
	{
		setStorable(true);
		try
		{
			if(raw != null)
			{
				if(raw.length() > 0 && raw.charAt(0) == 'P')
					raw = raw.substring(1);
				pri = Integer.parseInt(raw);
			}
			if(pri > 0 && pri <= 5)
				setPriority(pri);
		}
		catch(NumberFormatException _ex) { }
	}

	/**
	 * Only the exact value "heap" keeps the entry out of the disk store; any other value, null
	 * included, makes it disk-backed.
	 */
	private void applyStorageHint(String raw)
	{
		if("heap".equals(raw))
			setDiskBacked(false);
		else
			setDiskBacked(true);
	}

	/**
	 * Runs only for disk-backed entries that hold a stream and are not committed yet, and only
	 * when makeRoom allows it. The entry is added to the index before writing. The write consumes
	 * the stream, so it is closed and cleared on both outcomes. On failure the entry is detached
	 * and updateMaxSize runs; on success 0x800 marks it committed and, when flag is set, the index
	 * is saved.
	 */
	private synchronized void commitToStore(boolean flag)
		throws IOException
	{
		if(!isDiskBacked())
			return;
		if(stream != null)
		{
			if(isCommitted())
			{
				return;
			}
			if(cacheManager.makeRoom(this))
			{
				cacheManager.add(this, false);
				if(!store.write(key, stream, stream.initialLength, false))
				{
					try
					{
						stream.close();
					}
					catch(Throwable _ex) { }
					cacheManager.detach(this);
					stream = null;
					cacheManager.updateMaxSize();
				} else
				{
					try
					{
						stream.close();
					}
					catch(Throwable _ex) { }
					stream = null;
					flags |= 0x800;
					if(flag)
						cacheManager.saveEntries();
				}
			}
		}
	}

	/**
	 * When nothing is attached, reopens the stored bytes under the key and wraps them in a
	 * LimitedInputStream of the stored size; false means the store had nothing to give.
	 */
	private synchronized boolean ensureStream()
		throws IOException
	{
		if(stream == null)
		{
			InputStream is = store.open(key);
			int len = store.size(key);
			if(is == null)
				return false;
			stream = new LimitedInputStream(len, is);
			return true;
		}
		if(stream != null)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * An invalid entry never opens. When the store cannot supply the bytes, the committed bit is
	 * cleared so the entry stops claiming stored data.
	 */
	public final synchronized boolean ensureOpen()
		throws IOException
	{
		if(isValid())
		{
			if(!ensureStream())
			{
				flags &= -2049;
				return false;
			}
			return stream != null;
		}
		return false;
	}

	/**
	 * Writes the record that readEntry reads back, with expiresAt made absolute by adding
	 * startTimeSeconds; an entry that is not disk-backed throws instead.
	 */
	public final synchronized void writeFields(DataOutputStream dataoutputstream)
		throws IOException
	{
		if(isDiskBacked())
		{
			dataoutputstream.writeUTF(url.toString());
			dataoutputstream.writeUTF(key);
			dataoutputstream.writeLong(digestLow);
			dataoutputstream.writeLong(digestHigh);
			dataoutputstream.writeInt(digestExtra);
			dataoutputstream.writeLong(expiresAt + PageEngine.startTimeSeconds);
			dataoutputstream.writeShort(flags);
			dataoutputstream.writeInt(size);
		} else
		{
			throw new IOException("Entry is not serializable");
		}
	}

	/**
	 * Rebuilds an entry from one record. If the store no longer holds the key, the remaining
	 * fields are read and dropped so the stream stays aligned on the next record, and null is
	 * returned.
	 */
	public static CacheEntry readEntry(DataInputStream datainputstream)
		throws IOException
	{
		Uri uri = new Uri(datainputstream.readUTF());
		String key = null;
		if(!CacheStore.exists(key = datainputstream.readUTF()))
		{
			datainputstream.readLong();
			datainputstream.readLong();
			datainputstream.readInt();
			datainputstream.readLong();
			datainputstream.readShort();
			datainputstream.readInt();
			return null;
		}
		CacheEntry entry = new CacheEntry(uri, key);
		entry.digestLow = datainputstream.readLong();
		entry.digestHigh = datainputstream.readLong();
		entry.digestExtra = datainputstream.readInt();
		long expiresAt = datainputstream.readLong();
		entry.expiresAt = (int)(expiresAt - PageEngine.startTimeSeconds);
		entry.flags = datainputstream.readShort();
		entry.size = datainputstream.readInt();
		return entry;
	}

	/**
	 * Drops any attached stream and, when committed, deletes the stored bytes and clears the
	 * committed bit; the index itself is left as it is.
	 */
	public final void discard()
	{
		if(stream != null)
		{
			try
			{
				stream.close();
			}
			catch(Throwable _ex) { }
			stream = null;
		}
		if(isCommitted())
		{
			store.delete(key);
			flags &= -2049;
		}
	}

	public final boolean isStoreAvailable()
	{
		return store.isPersistent();
	}

	public final void flush()
	{
		store.flush();
	}
}
