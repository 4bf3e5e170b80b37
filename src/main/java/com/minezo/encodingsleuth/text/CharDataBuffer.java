package com.minezo.encodingsleuth.text;

import com.minezo.encodingsleuth.UnicodeSupport;

import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.CharBuffer;

/**
 *
 * <p>A buffer of CharData, modelled on Java's CharBuffer, used by this package.</p>
 *
 */
public class CharDataBuffer {

    /**
     * Slots [0, position) hold written entries while filling; after flip(), [position, limit)
     * holds those still to be read.
     */
    private UnicodeSupport.UnicodeDatabase.CharData [] array;
    private int position;
    private int limit;

    /**
     * A high surrogate is held here, not in the array, until its low surrogate arrives, so one
     * code point takes one slot.
     */
    private boolean haveHighSurrogate;
    private char highSurrogate;
    private UnicodeSupport.UnicodeDatabase database; // the version of the database which defines which chars are legal etc.

    CharDataBuffer(int capacity, UnicodeSupport.UnicodeDatabase database) {
        if (database==null)
            throw new NullPointerException("database");
        this.database=database;
        array=new UnicodeSupport.UnicodeDatabase.CharData[capacity];
        // Position is set while limit is still 0, which the check in position() allows only for 0;
        // limit is raised next.
        position(0);
        limit(capacity);
        haveHighSurrogate=false;
    }

    /**
     * Sets this buffer's limit.  If the position is larger than the new limit
     * then it is set to the new limit.
     *
     * @param  newLimit The new limit, must be <= this.capacity(), and >=0.
     */
    public void limit(int newLimit) {
        if (newLimit>=0 && newLimit <=array.length) {
            this.limit=newLimit;
            // Pulling position down keeps position <= limit, which hasRemaining() and remaining()
            // depend on.
            if (this.position>newLimit)
                this.position=newLimit;
        } else {
            throw new IndexOutOfBoundsException("l must be >=0 and <=capacity()");
        }
    }

    /**
     * Returns this buffer's limit.
     *
     * @return  The limit of this buffer
     */
    public int limit() {
        return limit;
    }

    /**
     * Sets this buffer's position.
     *
     * @param  newPosition The new position, must be >=0 and <=limit().
     */
    public void position(int newPosition) {
        if (newPosition>=0 && newPosition <=limit) {
            this.position=newPosition;
        } else {
            throw new IndexOutOfBoundsException("pos must be >=0 and <=limit().");
        }
    }

 /**
	 * Returns this buffer's position.
	 *
	 * @return  The position of this buffer
	 */
	public int position() {
        return position;
	}
	/**
	 * Returns this buffer's capacity.
	 *
	 * @return  The capacity of this buffer
	 */
	public int capacity() {
        return array.length;
	}

    /**
	 * Allocates a new char data buffer.
	 *
	 * @return  The new char data buffer
	 */
	public static CharDataBuffer allocate(int capacity,UnicodeSupport.UnicodeDatabase database) {
        return new CharDataBuffer(capacity,database);
	}

    public void put(UnicodeSupport.UnicodeDatabase.CharData cd) {
        if (!hasRemaining())
            throw new BufferOverflowException();
        if (cd==null) throw new NullPointerException("cd");
        array[position++]=cd;
    }

    public boolean hasRemaining() {
        if (position<limit) {
            return true;
        } else return false;
    }

    public UnicodeSupport.UnicodeDatabase.CharData  get() {
        if (!hasRemaining())
            throw new BufferUnderflowException();
        return array[position++];
    }

    public int remaining() {
        return limit-position;
    }

    public void flip() {
        // Switches from filling to reading: the limit becomes the count written, e.g. 5 puts give
        // limit 5 and position 0.
        limit(position);
        position(0);
    }

    /**
     * Moves the unread entries [position, limit) to the front and reopens the rest for writing;
     * e.g. capacity 8, position 3, limit 5 copies 2 entries, giving position 2 and limit 8.
     */
    public void compact() {
        int len=remaining();
        System.arraycopy(array, position, array, 0,len);
        position(len);
        limit(array.length);
    }

    /**
     * Adds a code by looking it up by char value.
     * @param code
     */
    public void addCode(int code) {
        // This rejects a full buffer even for a lone high surrogate, which would take no slot.
        if (remaining()==0) {
            throw new BufferOverflowException();
        }
        UnicodeSupport.UnicodeDatabase.CharData cd=null;
        // if code is a high surrogate, just save it
        if (code>=0xD800 && code<=0xDBFF) {
            // Two high surrogates in a row are rejected and the first one stays saved.
            if (haveHighSurrogate) {
                throw new IllegalStateException("Expected a low-surrogate code.");
            }
            haveHighSurrogate=true;
            this.highSurrogate=(char) code;
            return;
        } else if (code>=0xDC00 && code<=0xDFFF) {
            // already have high surrogate?
            if (!haveHighSurrogate) {
                throw new IllegalStateException("Unexpected low-surrogate code.");
            }
            // Cleared before the lookup, so a failed lookup still drops the pair and the next code
            // starts fresh.
            haveHighSurrogate=false;
            // well, if we have a low surrogate, we better also have a high surrogate.
            cd=database.getCharData(highSurrogate,(char) code);
            if (cd==null) {
                throw new IllegalArgumentException(
                        ""+(int)highSurrogate+" and "+code+
                                " are legal high and low surrogates respectively, but refer to a code"+
                                " point that is not defined in this Unicode version ("+database.getVersion()+")."
                );
            }
            put(cd);
        } else {
            // some random code, but is a valid Unicode codepoint?
            if (haveHighSurrogate) {
                throw new IllegalStateException("Expected a low-surrogate code.");
            }
            cd=database.getCharData(code);
            if (cd==null) {
                throw new IllegalArgumentException("code");
            }
            put(cd);
        }
    }

    @Override
    public String toString() {
        StringBuffer result=new StringBuffer(this.getClass().getSimpleName());
        result.append("(UniVer=").append(database.getVersion());
        result.append(", cap=").append(array.length);
        result.append(", pos=").append(position);
        result.append(", lim=").append(limit).append(")");
        return result.toString();
    }

    /**
     * Stops when either buffer runs out, so the caller should check both afterwards. A high
     * surrogate at the end of chars stays held for the next call.
     */
    public void addChars(CharBuffer chars) {
        if (chars==null) throw new NullPointerException("chars");
        while (chars.hasRemaining() && hasRemaining()) {
            addCode(chars.get());
        }
    }

    /**
     * Clears this buffer.  The position is set to zero and the limit is set to
     * the capacity.
     */
    public void clear() {
        // Only the indexes are reset; the old entries stay in the array until overwritten.
        limit(capacity());
        position(0);
    }
}
