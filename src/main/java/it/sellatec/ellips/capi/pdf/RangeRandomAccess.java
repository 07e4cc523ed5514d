/*
 * Presents the bytes from rangeStart up to rangeEnd of another RandomAccess as a standalone
 * read-only stream whose positions start at 0. Every read first moves the underlying source to
 * rangeStart plus the local position. It then clamps the request so it never goes past rangeEnd.
 * End of file is reported at the range end or the source's end, whichever comes first.
 */
package it.sellatec.ellips.capi.pdf;

import java.io.IOException;

import org.apache.pdfbox.io.RandomAccess;
import org.apache.pdfbox.io.RandomAccessRead;

public class RangeRandomAccess implements RandomAccessRead {

    private RandomAccess source;
    private long position;
    private long rangeStart;
    private long rangeEnd;

    /**
     * A inputstream that only does the range given by start and end bytes.
     *
     * @param in The file to read from.
     * @param start start, in bytes.
     * @param end end, in bytes.
     */
    public RangeRandomAccess(RandomAccess in, int start, int end) {
        source = in;
        position = 0;
        rangeStart = start;
        rangeEnd = end;
    }

    /**
     * Called before each operation so reads start at this view's offset, whatever position the
     * source was left at.
     */
    private void seekToCurrent() throws IOException {
        source.seek(rangeStart + position);
    }

    @Override
    public int available() throws IOException {
        seekToCurrent();
        // Counts from the source's absolute position to the smaller of its length and rangeEnd.
        // With rangeStart 0, rangeEnd 1000, an 800-byte source and position 100, this gives 700,
        // capped at Integer.MAX_VALUE.
        long tmp = Math.min(source.length(), rangeEnd)-source.getPosition();
        if(tmp>Integer.MAX_VALUE)
        {
            return Integer.MAX_VALUE;
        }
        else
        {
            return (int) tmp;
        }
    }

    @Override
    public int read() throws IOException {
        seekToCurrent();
        if(isEOF()) {
            return -1;
        }

        int tmp = source.read();
        position++;
        return tmp;
    }

    @Override
    public int read(byte[] b, int offset, int length) throws IOException {
        seekToCurrent();
        if(isEOF()) {
            return -1;
        }

        int toRead = length;
        // Clamps to what is left: with rangeStart 0, rangeEnd 1000 and position 990, a request for
        // 4096 bytes reads 10.
        if(rangeStart + position + length > rangeEnd) {
            toRead = (int)(rangeEnd - (rangeStart + position));
        }

        int result = source.read(b, offset, toRead);
        position += result;
        return result;
    }

    @Override
    public int read(byte[] b) throws IOException {
        seekToCurrent();
        if(isEOF()) {
            return -1;
        }

        long bytesRead = b.length;
        if(rangeStart + position + b.length > rangeEnd) {
            bytesRead = rangeEnd - (rangeStart + position);
        }
        bytesRead = source.read(b, 0, (int) bytesRead);
        position += bytesRead;
        return (int)bytesRead;
    }

    @Override
    public long getPosition() throws IOException {
        return position;
    }

    @Override
    public void seek(long newPosition) throws IOException {
        if(newPosition<0)
        {
            throw new IOException("Invalid position " + newPosition);
        }
        
        // Positions at or past the range length are clamped to the end without moving the source;
        // the next read then reports end of file.
        if(newPosition < rangeEnd - rangeStart) {
            source.seek(rangeStart + newPosition);
            position = newPosition;
        }
        else
        {
            position = rangeEnd - rangeStart;
        }
    }

    @Override
    public long length() throws IOException {
        return rangeEnd - rangeStart;
    }
    
    @Override
    public boolean isClosed()
    {
        return source.isClosed();
    }
    
    @Override
    public int peek() throws IOException 
    {
        // Reads one byte and steps back, so the position is unchanged unless the range was already
        // at its end.
        int result = read();
        if (result != -1)
        {
            rewind(1);
        }        
        return result;
    }
    
    @Override
    public void rewind(int bytes) throws IOException
    {
        seek(getPosition() - bytes);
    }

    @Override
    public byte[] readFully(int len) throws IOException
    {
        seekToCurrent();
        long bytesRead = len;
        if(rangeStart + position + len > rangeEnd) {
            bytesRead = rangeEnd - (rangeStart + position);
        }
        // position advances by the clamped count before the source read.
        position += bytesRead;
        return source.readFully((int) bytesRead);
    }
    
    @Override
    public boolean isEOF() throws IOException 
    {
        seekToCurrent();
        return rangeStart + position >= rangeEnd || source.isEOF();
    }

    @Override
    public void close() throws IOException {
        source.close();
    }
}
