/*
 * Keeps a disk-backed byte cache in a single file that grows by appending and is read forward from
 * an in-memory offset. Writes stop once the file reaches 100 MiB; reads advance readIndex, and
 * once a read finds nothing left the file is truncated to zero and the offset reset. isHaveContent
 * tracks whether unread data may exist. A file handle that failed to open is retried lazily by
 * read and write.
 */
package com.quarafen.global.orca.common.sentry.util;

import java.io.File;
import java.io.RandomAccessFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CacheFile {
    private static final Logger logger = LoggerFactory.getLogger(CacheFile.class);
    /**
     * 100 * 1024 * 1024 = 104,857,600 bytes.
     */
    private static final int cacheSize = 1024 * 1024 * 100;
    private String path;
    private boolean isHaveContent = false;
    /**
     * Held only in memory: a new instance starts reading from offset 0 even if the file already
     * has content.
     */
    private int readIndex = 0;
    private File cacheFile = null;
    private RandomAccessFile rwHandler = null;
    public CacheFile(String path){
        this.path = path;
        cacheFile = new File(this.path);
        // Content already on disk from an earlier run counts as pending.
        if (cacheFile.length() > 0){
            isHaveContent = true;
        }
        try{
            // "rws" makes each write reach the device, content and metadata, before returning.
            rwHandler = new RandomAccessFile(cacheFile, "rws");
        } catch (Exception ex){
            logger.error("writer and reader the cachefile is error, the reason:"+ ex.toString());
            try{
                if (rwHandler != null){
                    rwHandler.close();
                    rwHandler = null;
                }
            } catch (Exception exx) {
                logger.error("writer and reader close is error, the reason:" + ex.toString());
                rwHandler = null;
            }
        }
    }

    public byte[] read(int len){
        long fileSize = cacheFile.length();
        byte[] data = null;
        byte[] emptyData = new byte[0];
        int index = -1;
        // An empty or missing file returns at once without touching the offset or flags.
        if (fileSize == 0){
            return emptyData;
        }
        try {
            if (rwHandler == null){
                rwHandler = new RandomAccessFile(cacheFile, "rws");
                if (rwHandler == null){
                    return emptyData;
                }
            }
            // Clamps to what remains; for a 100-byte file with readIndex 80 and len 50, len
            // becomes 20 and bytes 80 to 99 are returned.
            if (readIndex + len > fileSize){
                len = (int)(fileSize - readIndex);
            }
            // len is zero or below when everything has been read, which falls through to the
            // truncation below.
            if (len > 0) {
                data = new byte[len];
                rwHandler.seek(readIndex);
                index = rwHandler.read(data);
                // Advances by the bytes actually read, so a short read leaves the rest of the
                // array as zeros and the next call continues from the true position.
                if (index != -1 && index != 0) {
                    readIndex = readIndex + index;
                    return data;
                }
            }

        } catch (Exception ex) {
            logger.error("Sentry-Client:read cache file is error ，reason:" + ex.toString());
            return emptyData;
        }
        //read data fail, the length of the data that you read is 0
        try {
            if (rwHandler == null){
                rwHandler = new RandomAccessFile(cacheFile, "rws");
                if (rwHandler == null){
                    return emptyData;
                }
            }
            // Reached only when nothing was read: the file is emptied so the next write starts a
            // fresh cache at offset 0.
            rwHandler.setLength(0);
            isHaveContent = false;
            readIndex = 0;
        } catch (Exception ex) {
            logger.error("Sentry-Client: cover cache file is error, reason :" + ex.toString());
        }
        return emptyData;
    }

    public boolean isHaveContent(){
        return isHaveContent;
    }

    public void write(byte[] content) {
        // The limit is checked before writing, so one write can still carry the file past 100 MiB;
        // after that every write is skipped.
        if (cacheFile.length() >= cacheSize) {
            //Real-time cache exceeds 100M, you can no longer write data to the cache file
            return ;
        }
        try {
            if (rwHandler == null){
                rwHandler = new RandomAccessFile(cacheFile, "rws");
            }
            // Appends at the current file length, independent of readIndex.
            long offset = cacheFile.length();
            rwHandler.seek(offset);
            rwHandler.write(content);
            isHaveContent = true;
        } catch (Exception ex) {
            logger.error("Sentry-Client:write file is error, reason:" + ex.toString());
        }
    }

    public long getCacheFileSize(){
        return cacheFile.length();
    }
}
