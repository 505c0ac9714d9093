package app.fs.local;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Hashtable;

/** A file or directory a server opened on a device (IRP_MJ_CREATE), until it closes it. */
class OpenFile {
   /** DesiredAccess bits that need write access: FILE_WRITE_DATA, FILE_APPEND_DATA, GENERIC_ALL, GENERIC_WRITE. */
   private static final int WRITE_ACCESS = 0x2 | 0x4 | 0x10000000 | 0x40000000;
   final int deviceId, desiredAccess, createDisposition, createOptions;
   String path;
   int handle;
   RandomAccessFile raf;
   boolean deletePending;
   Hashtable locks;
   String searchPattern;
   private File[] fileList;
   private int next;

   OpenFile(int deviceId, int desiredAccess, int shareAccess, int createDisposition, int attributes,
         int createOptions, String path) {
      this.deviceId = deviceId;
      this.desiredAccess = desiredAccess;
      this.createDisposition = createDisposition;
      this.createOptions = createOptions;
      this.path = path;
   }

   /** Turns the device path joined with the server's Windows path into a local path. */
   void resolve(FileSystemBase.EntryTable entries) {
      path = normalizePath(path);
   }

   static String normalizePath(String path) {
      return path.replace('\\', File.separatorChar);
   }

   /** Starts a directory enumeration over the given entries (null ends it). */
   void setFileList(File[] files) {
      fileList = files;
      next = 0;
   }

   File nextFile() {
      return fileList == null || next >= fileList.length ? null : fileList[next++];
   }

   /** Opens the file for reading, and for writing when the server asked for write access; true once open. */
   boolean openFile() {
      if (raf == null) {
         try {
            raf = new RandomAccessFile(path, (desiredAccess & WRITE_ACCESS) != 0 ? "rw" : "r");
         } catch (IOException e) {
            return false;
         }
      }
      return true;
   }

   boolean isOpen() {
      return raf != null;
   }
}
