import java.io.DataOutputStream;
import java.io.InputStream;

/**
 * Singleton that streams one file to an HTTP endpoint on a worker thread and reports status
 * through callbacks.
 */
public final class FileUploader {

    // Singleton instance
    private static FileUploader instance = null;

    // External dependencies
    private MediaSession context = null;
    private PlatformBridge platform = null;

    // File upload parameters
    private String sourcePath = null;
    private String targetUrl = null;
    private String contentType = null;
    private String[] callbacks = null;

    // Stream handles
    private DataOutputStream output = null;
    private Object source = null;
    private InputStream input = null;
    private Object response = null;

    // Upload progress tracking
    private static int totalBytes = 0;
    /**
     * The totals are static, shared by all callers, and read by getProgress.
     */
    private static int bytesSent = 0;

    // Upload state
    private volatile int state = 0;
    /**
     * running blocks new uploads until the worker's cleanup clears it. progressReported makes the
     * in-progress status fire once per upload.
     */
    public static boolean running = false;
    public static boolean progressReported = false;

    // Constructor
    private FileUploader(MediaSession ctx, PlatformBridge plat) {
        context = ctx;
        platform = plat;
    }

    // Lazily created singleton
    public static FileUploader getInstance(MediaSession ctx, PlatformBridge plat) {
        // ctx and plat are used only by the first call; later arguments are ignored.
        if (instance == null) {
            instance = new FileUploader(ctx, plat);
        }
        return instance;
    }

    // Start file upload with given parameters
    public final void startUpload(String file, String type, String url, String[] callbacks) {
        if (!running) {
            sourcePath = file;
            contentType = type;
            targetUrl = url;
            // callbacks[0] to [2] go to startNode for in-progress, success and failure, and
            // callbacks[3] labels the progress bar. An index out of range is caught and ignored.
            this.callbacks = callbacks;
            
            // A failed prepare reports status 2, which also releases whatever was opened.
            if (!prepare()) {
                notifyStatus((byte) 2);
                return;
            }
            startWorker();
        }
    }

    // Prepare upload resources
    private boolean prepare() {
        output = null;
        input = null;
        
        // Validate parameters
        if (sourcePath == null || contentType == null || targetUrl == null) {
            return false;
        }
        
        // Open source file
        source = platform.openFile(sourcePath, 0);
        if (source == null) {
            return false;
        }
        
        // Get file size and create input stream
        totalBytes = (int) platform.getFileSize(sourcePath);
        // The text after the last '/', or the whole path when it has none.
        String fileName = sourcePath.substring(sourcePath.lastIndexOf('/') + 1);
        input = platform.openInputStream(source);
        
        // Prepare HTTP request
        String sizeStr = Integer.toString(totalBytes);
        String[] reqHeaders = {"content-length", "content-type", "Content-Disposition", "accept"};
        String[] reqValues = {sizeStr, contentType, "attachment; filename=" + fileName, "*/*"};
        
        // Make HTTP request
        Object conn = platform.requestHttp(targetUrl, context.getUserAgent(), (byte) 1, reqHeaders, reqValues);
        
        // An Integer result is an error code. It leaves output null, so prepare fails.
        if (!(conn instanceof Integer)) {
            response = conn;
            Object stream = platform.openHttpOutputStream(response);
            if (stream != null && stream instanceof DataOutputStream) {
                output = (DataOutputStream) stream;
            }
        }
        
        // Validate connection
        if (output == null || input == null) {
            return false;
        }
        
        // Initialize progress bar
        try {
            context.setProgressBar(callbacks[3], null, (byte) 5, 100, 0, (byte) -1);
        } catch (Exception e) {
        }
        
        return true;
    }

    // Cancel upload
    public final void abort() {
        // Only sets a flag. The worker checks it after each read and before each write, and a
        // cancelled upload reports failure.
        state = 2;
    }

    // Start upload worker thread
    private void startWorker() {
        running = true;
        
        new Thread() {
            
            public final void run() {
                // Calculate buffer size based on available memory
                int bufferSize = 2048;
                System.gc();
                if (Runtime.getRuntime().freeMemory() < bufferSize) {
                    bufferSize = (int) Runtime.getRuntime().freeMemory();
                }
                
                // Upload if file size is valid
                if (FileUploader.getTotalBytes() > -1) {
                    FileUploader.setBytesSent(0);
                    
                    try {
                        int bytesRead = 0;
                        // One buffer serves every pass, and each write sends only bufferFill
                        // bytes. That is 0 on a last pass that reads nothing.
                        byte[] buffer = new byte[bufferSize];
                        
                        // Main upload loop
                        while (bytesRead != -1) {
                            int bufferFill = 0;
                            
                            // Fill buffer
                            while (bufferFill < bufferSize && bytesRead != -1) {
                                System.gc();
                                bytesRead = FileUploader.getInput(FileUploader.this).read(buffer, bufferFill, bufferSize - bufferFill);
                                if (bytesRead > 0) {
                                    bufferFill += bytesRead;
                                }
                                
                                if (FileUploader.getState(FileUploader.this) == 2) {
                                    break;
                                }
                            }
                            
                            // Write to output if not cancelled
                            if (FileUploader.getState(FileUploader.this) != 2) {
                                FileUploader.getOutput(FileUploader.this).write(buffer, 0, bufferFill);
                                FileUploader.addBytesSent(bufferFill);
                                
                                // The first write reports in-progress, once per upload.
                                if (!FileUploader.progressReported) {
                                    FileUploader.setStatus(FileUploader.this, (byte) 0);
                                    FileUploader.progressReported = true;
                                }
                            }
                            
                            System.gc();
                            if (FileUploader.getState(FileUploader.this) == 2) {
                                break;
                            }
                        }
                        
                        // Check response for success
                        Object info = FileUploader.getPlatform(FileUploader.this).getHttpInfo(FileUploader.getResponse(FileUploader.this), 2);
                        // Success needs HTTP 200 and no abort. Anything else, including an
                        // exception, reports failure.
                        if (info instanceof Integer && ((Integer) info).intValue() == 200 && FileUploader.getState(FileUploader.this) != 2) {
                            FileUploader.setStatus(FileUploader.this, (byte) 1);
                        } else {
                            FileUploader.setStatus(FileUploader.this, (byte) 2);
                        }
                    } catch (Exception e) {
                        // Upload failed
                        FileUploader.setStatus(FileUploader.this, (byte) 2);
                    }
                } else {
                    // A file of unknown size is not sent, and that is reported as a failure
                    FileUploader.setStatus(FileUploader.this, (byte) 2);
                }
                
                // Cleanup
                FileUploader.releaseResources(FileUploader.this);
                // Cleared after release, so a new startUpload is accepted only once resources are
                // closed.
                FileUploader.running = false;
                FileUploader.progressReported = false;
                FileUploader.setState(FileUploader.this, 0);
            }
        }.start();
    }

    // Report upload status
    private void notifyStatus(byte status) {
        // Maps the reported status to state: 0 to 1 (an abort's 2 stays), 1 to 3, 2 to 4. State 2
        // is reserved for abort. The matching callbacks[status] then runs.
        switch (status) {
            case 0:  // In progress, unless aborted meanwhile
                if (state != 2) state = 1;
                break;
            case 1:  // Success
                state = 3;
                break;
            case 2:  // Failed
                state = 4;
                release();
                break;
        }
        
        try {
            context.startNode(callbacks[status]);
        } catch (Exception e) {
        }
    }

    // Release all upload resources
    private void release() {
        // Close file handle
        if (source != null) {
            platform.closeFile(source);
        }
        
        // Close input stream
        if (input != null) {
            try {
                input.close();
            } catch (Exception e) {
            }
        }
        
        // Close HTTP connection
        if (response != null) {
            platform.closeHttpConnection(response);
        }
        
        // Close output stream
        if (output != null) {
            try {
                output.close();
            } catch (Exception e) {
            }
        }
    }

    // Get upload progress percentage
    public static int getProgress() {
        // Integer percentage, e.g. 1500 of 6000 bytes gives 25, and 0 when the size is 0.
        return (totalBytes != 0) ? (int) (100L * bytesSent / totalBytes) : 0;
    }

    // Get total bytes to upload
    public static int getTotalBytes() {
        return totalBytes;
    }

    // Set bytes sent count
    public static int setBytesSent(int bytes) {
        return bytesSent = bytes;
    }

    // Get input stream
    public static InputStream getInput(FileUploader uploader) {
        // These static accessors let the anonymous worker reach instance fields.
        return uploader.input;
    }

    // Get upload state
    public static int getState(FileUploader uploader) {
        return uploader.state;
    }

    // Get output stream
    public static DataOutputStream getOutput(FileUploader uploader) {
        return uploader.output;
    }

    // Add to bytes sent
    public static int addBytesSent(int bytes) {
        return bytesSent += bytes;
    }

    // Set upload status
    public static void setStatus(FileUploader uploader, byte status) {
        uploader.notifyStatus(status);
    }

    // Get HTTP response
    public static Object getResponse(FileUploader uploader) {
        return uploader.response;
    }

    // Get platform bridge
    public static PlatformBridge getPlatform(FileUploader uploader) {
        return uploader.platform;
    }

    // Release resources
    public static void releaseResources(FileUploader uploader) {
        uploader.release();
    }

    // Set state
    public static int setState(FileUploader uploader, int newState) {
        return uploader.state = newState;
    }
}
