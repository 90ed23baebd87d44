import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Singleton that downloads one resource at a time on a worker thread. On cancel it keeps the
 * partial data in the cache, and the next request for that resource resumes it with a Range
 * header.
 */
public final class MediaController implements Runnable {

    // Singleton instance
    private static MediaController instance = null;

    // Download state
    private String resourceName;
    /**
     * -1 means the length is unknown. When resuming, this becomes the full size rather than the
     * remaining part.
     */
    private int contentLength = 0;
    private int cachedTotalSize = 0;
    private int bytesRead = 0;
    /**
     * Bytes already held from an earlier cancelled download, read back from the resume info.
     */
    private int resumeOffset = 0;

    // External dependencies
    private PlatformBridge platform = null;
    private MediaSession context = null;

    // Connection state
    private Object connection = null;
    private String userAgent = "";
    private Object lock = new Object();
    private byte[] buffer = null;
    private InputStream input = null;
    private Vector chunks = null;
    private boolean active = false;

    // Worker thread
    private Thread worker = null;

    // Download status codes
    private static int state = -1;
    public static boolean resuming = false;

    // Header check
    private String sessionId = null;
    /** The session ID the saved part was requested with, read back from the resume info. */
    private String resumeId = null;
    private DataInputStream headerStream = null;

    // Private constructor for singleton
    private MediaController() {
    }

    // Lazily created singleton
    public static synchronized MediaController getInstance() {
        if (instance == null) {
            instance = new MediaController();
        }
        return instance;
    }

    // Initialize with context and platform
    public final void setup(MediaSession ctx, PlatformBridge plat) {
        context = ctx;
        platform = plat;
    }

    // Load cache metadata
    private void loadCacheInfo() {
        // The resume info is text written by finish on cancel. For example,
        // "nbbytes:4096;totalsize:10000;session:123;" gives resumeOffset 4096, cachedTotalSize
        // 10000 and resumeId "123".
        byte[] cacheData = CacheManager.getInstance().loadResumeInfo(resourceName);
        if (cacheData != null) {
            String info = new String(cacheData);
            int idx = info.indexOf("nbbytes:") + "nbbytes:".length();
            resumeOffset = Integer.parseInt(info.substring(idx, info.indexOf(';', idx)));
            if (resumeOffset >= 0) {
                idx = info.indexOf("totalsize:") + "totalsize:".length();
                cachedTotalSize = Integer.parseInt(info.substring(idx, info.indexOf(';', idx)));
            }
            idx = info.indexOf("session:") + "session:".length();
            resumeId = info.substring(idx, info.indexOf(';', idx));
            // The record is removed once read, so it drives at most one resumed request. A new
            // record is written only on the next cancel.
            CacheManager.getInstance().removeResumeInfo(resourceName);
        }
    }

    // Open HTTP connection with resume support
    private synchronized void openConnection() {
        // Check for cached file
        if (CacheManager.getInstance().loadPartialData(resourceName) != null) {
            loadCacheInfo();
            // Create range request headers
            String[] headers = new String[1];
            String[] values = new String[1];
            headers[0] = "Range";
            // Open-ended range from the saved offset, e.g. "bytes=4096-" asks for everything from
            // byte 4096 on.
            values[0] = "bytes=" + resumeOffset + "-";
            connection = platform.requestHttp(resourceName, userAgent, (byte) 0, headers, values);
            resuming = true;
        } else {
            connection = platform.requestHttp(resourceName, userAgent, (byte) 0, null, null);
            resuming = false;
        }
        
        // Handle connection result
        if (connection == null) {
            state = 3;
            finish();
            return;
        }
        
        // Validate content type
        if (connection instanceof Integer || "application/x-stz".equals(platform.getHttpInfo(connection, 0))) {
            // An Integer in place of a connection is a status code. 13 keeps the cached data,
            // while 11, 14 and 404 discard it. Any other code leaves state 0 from startDownload,
            // which finish also treats as discard.
            if (connection instanceof Integer) {
                int code = ((Integer) connection).intValue();
                if (code == 11 || code == 14) {
                    state = 3;
                } else if (code == 13) {
                    state = 4;
                } else if (code == 404) {
                    state = 3;
                }
                finish();
            } else {
                Object stream = platform.openHttpInputStream(connection);
                if (stream == null) {
                    state = 3;
                    finish();
                } else {
                    // A stream that is not an InputStream fails the download, so startDownload
                    // starts no worker.
                    if (stream instanceof InputStream) {
                        input = (InputStream) stream;
                    } else {
                        state = 3;
                        finish();
                    }
                    chunks = new Vector();
                }
            }
        } else {
            // Any content type other than "application/x-stz" ends the download as a failure,
            // clearing the partial data and the resume info.
            input = null;
            state = 3;
            finish();
        }
    }

    // Start download thread
    public final synchronized void startDownload(String resource) {
        if (!active) {
            state = 0;
            active = true;
            resourceName = resource;
            // The session ID is the current time as text. checkHeader accepts a response only if
            // it carries this same ID, or for a resumed download the ID of its first part.
            sessionId = "" + MediaSession.currentTime();
            userAgent = context.buildUserAgent(sessionId);
            input = null;
            openConnection();
            // State 3 means openConnection has already run finish. A worker runs only with an open
            // input.
            if (input != null && state != 3) {
                worker = new Thread(this);
                worker.start();
            }
        }
    }

    // Cancel ongoing download
    public final synchronized void cancel() {
        if (active) {
            // state is static and shared with the worker. finish runs here on the caller's thread,
            // so run skips its own finish once it sees state 2.
            state = 2;
            finish();
        }
    }

    // Download thread execution
    public final void run() {
        try {
            int bufferSize = 2048;
            
            // Verify connection
            if (input == null) {
                return;
            }
            
            // Get content length
            Object lengthInfo = platform.getHttpInfo(connection, 1);
            if (lengthInfo == null || !(lengthInfo instanceof Long)) {
                state = 3;
                finish();
                return;
            }
            contentLength = (int) ((Long) lengthInfo).longValue();
            
            // Adjust buffer size based on memory
            System.gc();
            // With less than 2048 bytes of free heap, the buffer shrinks to what is free.
            if (Runtime.getRuntime().freeMemory() < bufferSize) {
                bufferSize = (int) Runtime.getRuntime().freeMemory();
            }
            
            // Validate content length
            if (contentLength < -1) {
                state = 3;
                finish();
                return;
            }
            
            // Handle resume mode
            if (resuming && (cachedTotalSize == (contentLength + resumeOffset) || contentLength == -1)) {
                bytesRead = resumeOffset;
                // The saved part goes in front of the new bytes, and its header carries its own ID.
                chunks.addElement(CacheManager.getInstance().loadPartialData(resourceName));
                sessionId = resumeId;
                if (contentLength != -1) {
                    contentLength += bytesRead;
                } else {
                    contentLength = -1;
                }
            } else {
                bytesRead = 0;
            }
            
            // Main download loop
            int totalRead = 0;
            while (totalRead != -1) {
                int bufferFill = 0;
                
                // Synchronized buffer allocation
                synchronized (lock) {
                    // A new array on each pass, because the previous one now belongs to chunks.
                    buffer = new byte[bufferSize];
                }
                
                // Fill buffer
                while (bufferFill < bufferSize && totalRead != -1) {
                    synchronized (lock) {
                        // Reads and buffer swaps share the lock, so finish, called from cancel on
                        // another thread, does not assemble while a read is filling the buffer.
                        totalRead = input.read(buffer, bufferFill, bufferSize - bufferFill);
                    }
                    
                    if (totalRead > 0) {
                        bufferFill += totalRead;
                        bytesRead += totalRead;
                    } else if (state != 2) {
                        // A read of 0 or -1 sets state 1 unless cancelled. The loops end only on -1.
                        state = 1;
                    }
                    
                    if (state == 2) {
                        break;
                    }
                }
                
                // Store buffer if not cancelled
                synchronized (lock) {
                    // On cancel the buffer is left for finish, which appends it if it is still
                    // set.
                    if (state != 2) {
                        chunks.addElement(buffer);
                        buffer = null;
                    }
                }
                
                System.gc();
                if (state == 2) {
                    break;
                }
            }
            
            // Cleanup
            if (state != 2) {
                // When state is 2, cancel has already run finish.
                finish();
            }
        } catch (Exception e) {
            // A read error fails the download. On cancel, finish has already run.
            if (state != 2) {
                state = 3;
                finish();
            }
        }
    }

    // Complete download and cleanup
    private void finish() {
        Thread.yield();
        
        // Assemble file from chunks
        if (state == 1 || state == 2) {
            synchronized (lock) {
                
                if (buffer != null) {
                    chunks.addElement(buffer);
                    buffer = null;
                }
                
                // Assemble all chunks
                int index = 0;
                // The output is sized by bytesRead and the copy stops there, dropping the unfilled
                // tail of the last chunk. Example: 5000 bytes in 2048-byte chunks copies 2048,
                // 2048 and the first 904 of the third.
                buffer = new byte[bytesRead];
                for (int i = 0; i < chunks.size(); i++) {
                    byte[] chunk = (byte[]) chunks.elementAt(i);
                    for (int j = 0; j < chunk.length && index < bytesRead; j++) {
                        buffer[index++] = chunk[j];
                    }
                }
                
                // Close streams
                try {
                    if (input != null) {
                        input.close();
                    }
                    platform.closeHttpConnection(connection);
                } catch (Exception e) {
                }
            }
        } else {
            // The other states assemble nothing, but what openConnection opened is closed too.
            try {
                if (input != null) {
                    input.close();
                }
            } catch (Exception e) {
            }
            platform.closeHttpConnection(connection);
        }
        
        // Handle different completion states
        if (state == 3) {
            CacheManager.getInstance().removePartialData(resourceName);
            CacheManager.getInstance().removeResumeInfo(resourceName);
            RequestScheduler.getInstance().removeCurrent();
        } else if (state == 4) {
            // Leave cached data untouched
        } else if (state == 2) {
            // Save partial download
            byte[] resumeInfo = ("nbbytes:" + bytesRead + ";" + "totalsize:" + contentLength + ";"
                                 + "session:" + sessionId + ";").getBytes();
            // Written in the format loadCacheInfo parses. totalsize is the full length, or -1 when
            // unknown.
            CacheManager.getInstance().saveResumeInfo(resourceName, resumeInfo);
            CacheManager.getInstance().savePartialData(resourceName, buffer);
        } else if (state == 1) {
            // The partial copy is dropped either way. The data is delivered only if its header
            // carries this session's ID.
            CacheManager.getInstance().removePartialData(resourceName);
            if (checkHeader(buffer)) {
                RequestScheduler.getInstance().deliver(buffer);
            }
            RequestScheduler.getInstance().removeCurrent();
        } else {
            CacheManager.getInstance().removePartialData(resourceName);
            CacheManager.getInstance().removeResumeInfo(resourceName);
            RequestScheduler.getInstance().removeCurrent();
        }
        
        // Reset state
        buffer = null;
        // Clearing active lets startDownload accept the next resource.
        active = false;
        RequestScheduler.getInstance().decrementSuspend();
    }

    // Header validation
    private boolean checkHeader(byte[] data) {
        // Reads a 10-byte header. Only tag 63 followed by an ID equal to sessionId gives true.
        boolean valid = false;
        int flagByte, tagByte;
        byte[] sessionIdBytes = new byte[10];
        
        // Initialize stream if needed
        if (headerStream == null) {
            headerStream = new DataInputStream(new ByteArrayInputStream(data, 0, data.length));
        }
        
        // Read header
        try {
            headerStream.read(sessionIdBytes, 0, 10);
        } catch (IOException e) {
        }
        
        // Data shorter than 3 bytes leaves this byte 0, which fails both bit tests.
        tagByte = 0xff & sessionIdBytes[2];
        
        // Validate header
        if ((tagByte & 0x80) != 0) {
            valid = false;
        } else if ((tagByte & 0x40) != 0) {
            // With bit 7 clear and bit 6 set, the low 6 bits are the tag, e.g. 0x7F gives 63.
            int tag = (tagByte & 0x3f);
            
            switch (tag) {
                case 0:
                case 1:
                case 3:
                case 5:
                case 26:
                    valid = false;
                    break;
                    
                case 63:
                    // Extract session ID
                    int idLength = (0xff & sessionIdBytes[3]);
                    byte[] idBytes = new byte[idLength];
                    try {
                        headerStream.read(idBytes, 0, idLength);
                    } catch (IOException e) {
                    }
                    
                    // Some flag values re-run the check instead of comparing the ID
                    flagByte = (0xff & sessionIdBytes[4]);
                    if (flagByte == 186) {
                        valid = checkHeader(data);
                    } else if ((flagByte & 0xea) == 234) {
                        valid = checkHeader(data);
                    } else {
                        String receivedId = new String(idBytes);
                        if (receivedId.equals(sessionId)) {
                            valid = true;
                        }
                    }
                    break;
            }
        } else {
            valid = false;
        }
        
        // Dropping the stream makes the next top-level call start again at byte 0.
        headerStream = null;
        return valid;
    }
}
