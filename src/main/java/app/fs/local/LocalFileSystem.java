package app.fs.local;

import app.io.LittleEndianBuffer;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class LocalFileSystem extends FileSystemBase {

  private static final Logger log = Logger.getLogger(LocalFileSystem.class.getName());

  /**
   * Keys are Integer handles, values the OpenFile for that handle.
   */
  protected Hashtable handles = new Hashtable();

  public LocalFileSystem(String host) {
    this.host = host;
  }

  /**
   * Delete a directory recursively, return true if successfully delete all
   * files,else return false.
   *
   * @param dir
   * @return boolean
   */
  private boolean deleteRecursively(File dir) {

    if (dir.exists()) {

      File[] files = dir.listFiles();

      for (int i = 0; i < files.length; i++) {
        if (files[i].isDirectory()) {
          deleteRecursively(files[i]);
        } else {
          files[i].delete();
        }
      }
    }
    return dir.delete();
  }

  /**
   * Returns true if the given path lies within the given base folder.
   */
  private static boolean isWithinBase(String base, String path) {
    try {
      Path b = Paths.get(base).toAbsolutePath().normalize();
      Path p = Paths.get(path).toAbsolutePath().normalize();
      // Path.startsWith compares whole name elements after ".." is normalized away, so "/base2/x"
      // is not within "/base", and "/base/../etc" resolves outside and is rejected.
      return p.startsWith(b);
    } catch (InvalidPathException ex) {
      // A path the platform cannot parse is treated as outside the base, so callers deny access.
      return false;
    }
  }

  /**
   * Opens or creates the file or directory at the given path of a device.
   * Returns the status and the new file handle.
   *
   * @param deviceId
   * @param desiredAccess
   * @param shareAccess
   * @param createDisposition
   * @param attributes
   * @param createOptions
   * @param path
   * @return status and handle
   */
  @Override
  public final int[] createFile(int deviceId, int desiredAccess,
      int shareAccess, int createDisposition, int attributes,
      int createOptions, String path) {
	FileEntry de = (FileEntry) entryTable.lookup(deviceId);
    String devType = de.getBasePath();
    String fname = null;
    if (path != null && path.length() > 0) {
      fname = devType + path;
    } else {
      fname = devType;
    }
    OpenFile file = new OpenFile(deviceId, desiredAccess, shareAccess,
        createDisposition, attributes, createOptions, fname);
    file.resolve(entryTable);
    int[] retval = new int[2];
    // Error returns carry handle 0; only a status of 0 comes with a real handle.
    retval[1] = 0;
    // Checked after resolve(), because the raw path is appended directly to the base folder and
    // may climb out of it with "..".
    if (!isWithinBase(devType, file.path)) {
      retval[0] = -1073741790; // STATUS_ACCESS_DENIED
      log.warning("Path outside of device folder:" + file.path);
      return retval;
    }
    File f = new File(file.path);
    if (f.isDirectory()) {
      // 0x40: non-directory file requested
      if ((createOptions & 0x40) != 0) {
        // The status stays set; the non-directory branch below sets it again and returns without
        // allocating a handle.
        retval[0] = -1073741638; // STATUS_FILE_IS_A_DIRECTORY
      } else {
        // An existing directory opened without the non-directory flag is handled as a directory
        // request, so the directory branch below runs.
        createOptions |= 1;
      }
    }
    // 1: directory file requested
    if ((createOptions & 1) != 0) {
      switch (file.createDisposition) {
      case 1:
        if (!f.exists()) {
          retval[0] = -1073741809; // STATUS_NO_SUCH_FILE
          log.warning("No such file:" + f.getAbsolutePath());
          return retval;
        }
        break;
      case 2:
        if (f.exists()) {
          retval[0] = -1073741771; // STATUS_OBJECT_NAME_COLLISION
          return retval;
        }
        f.mkdirs();
        break;
      case 3:
      case 5:
        if (!f.exists()) {
          f.mkdirs();
        }
        break;
      default:
        System.out.println("invalid parameter for file create:"
            + file.createDisposition);
        retval[0] = -1073741811; // STATUS_INVALID_PARAMETER
        return retval;
      }
      file.handle = allocateHandle();
      retval[0] = 0;
      retval[1] = file.handle;
      handles.put(file.handle, file);
    } else {
      if (f.exists() && f.isDirectory()) {
        retval[0] = -1073741638; // STATUS_FILE_IS_A_DIRECTORY
      } else {
        try {
          switch (file.createDisposition) {
          // File must exist
          case 1:
            if (!f.exists()) {
              retval[0] = -1073741809; // STATUS_NO_SUCH_FILE
              log.warning("No such file:" + f.getAbsolutePath());
              return retval;
            }
            break;
          // File must not exist
          case 2:
            if (f.exists()) {
              retval[0] = -1073741771; // STATUS_OBJECT_NAME_COLLISION
              log.warning("File exists :" + f.getAbsolutePath());
              return retval;
            }
            f.createNewFile();
            break;

          case 3:
            if (!f.exists()) {
              f.createNewFile();
            }
            break;
          // File must exist
          case 4: {
            // first check for the existence of the file
            if (!f.exists()) {
              log.warning("Overrite non-exsited file:" + f.getAbsolutePath());
              retval[0] = -1073741809; // STATUS_NO_SUCH_FILE
              return retval;
            }
            f.delete();
            f.createNewFile();
            break;
          }
          case 5:
            if (f.exists()) {
              f.delete();
            }
            f.createNewFile();
            break;
          }
        }
        // Catch errors
        catch (IOException ex) {
          log.log(Level.SEVERE, ex.getMessage(), ex);
          // Return an error status
          retval[0] = -1073741790; // STATUS_ACCESS_DENIED
          return retval;
        }
        file.handle = allocateHandle();
        handles.put(file.handle, file);
        retval[0] = 0;
        retval[1] = file.handle;
      }
    }
    return retval;
  }

  /**
   * Closes a file handle and deletes the file if it was marked for deletion.
   *
   * @param fid
   * @return int
   */
  @Override
  public final int closeFile(int fid) {

    int retval = 0;
    OpenFile file = (OpenFile) handles.get(fid);
    if (file == null) {
      retval = -1073741816; // STATUS_INVALID_HANDLE
    } else {
      file.setFileList(null);
      // 0x1000: delete on close
      boolean delete = (file.createOptions & 0x1000) != 0 ? true
          : false;
      if (file.raf != null) {
        try {
          // The stream is closed before any delete so the delete does not act on a file this
          // handle still holds open.
          file.raf.close();
          file.raf = null;
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      // If the file is marked for deletion, then delete it
      File f = new File(file.path);
      // A delete-on-close option or a disposition request marks the file; deletion happens only
      // here, when the handle closes.
      if (delete || file.deletePending) {
        if (f.isFile()) {
          f.delete();
          log.info("Deleted file:" + f.getAbsolutePath());
        } else {
          deleteRecursively(f);
          log.info("Deleted dir:" + f.getAbsolutePath());
        }
      }
      // The handle is boxed to Integer so it matches the key stored by handles.put.
      handles.remove(Integer.valueOf(fid));
      if (file.locks != null) {
        file.locks.clear();
      }
      // Only the most recently allocated handle number is given back; closing any other handle
      // leaves the counter alone.
      if (fid == lastHandle - 1) {
        lastHandle--;
      }
    }
    return retval;
  }

  /**
   * Read a block from file, return a status code. On success len[0] is set to
   * the number of bytes read.
   * 
   * @param fileId int
   * @param len int[]
   * @param offset long
   * @param buffer byte[]
   */
  @Override
  public final int readFile(int fileId, int[] len, long offset, byte[] buffer) {
    int status = 0;
    OpenFile file = (OpenFile) handles.get(fileId);
    if (file == null) {
      log.warning("File Handle not found" + fileId);
      status = -1073741816; // STATUS_INVALID_HANDLE
    } else {
      File f = new File(file.path);
      // Reads on directories return an empty buffer
      if ((file.createOptions & 1) != 0
          || (f.exists() && f.isDirectory())) {
        // Return an empty buffer, do not return an error for this case
      } else if (!file.openFile()) {
        status = -1073741790; // STATUS_ACCESS_DENIED
      } else {
        RandomAccessFile raf = file.raf;
        try {
          raf.seek(offset);
          // len[0] is the requested count on entry and the bytes read on return; end of file
          // returns -1, which is reported as 0 bytes.
          int nr = raf.read(buffer, 0, len[0]);
          if (nr < 0) {
            nr = 0;
          }
          len[0] = nr;
        } catch (IOException ioe) {
          log.log(Level.SEVERE, ioe.getMessage(), ioe);
          status = -1073741811; // STATUS_INVALID_PARAMETER
        }
      }
    }

    return status;
  }

  /**
   * Write a block to a file, returns a status code.
   * 
   * @param fileId int
   * @param len int
   * @param offset long
   * @param buffer byte[]
   * @param bufoff int
   * @return Status
   */
  @Override
  public final int writeFile(int fileId, int len, long offset, byte[] buffer,
      int bufoff) {
    int status = 0;

    OpenFile file = (OpenFile) handles.get(fileId);
    if (file == null) {
      log.warning("File Handle not found:" + fileId);
      status = -1073741816; // STATUS_INVALID_HANDLE
    } else if (!file.openFile()) {
      status = -1073741790; // STATUS_ACCESS_DENIED
    } else {
      file.openFile();
      RandomAccessFile raf = file.raf;
      try {
        raf.seek(offset);
        // Seeking past the end and writing extends the file.
        raf.write(buffer, bufoff, len);
      } catch (IOException ioe) {
        log.log(Level.SEVERE, ioe.getMessage(), ioe);
        status = -1073741790; // STATUS_ACCESS_DENIED
      }
    }
    return status;
  }

  /**
   * Query information about a file.
   * 
   * @param fileId
   * @param infoClass
   * @param deviceId
   * @param completionId
   * @return LittleEndianBuffer
   */
  public final LittleEndianBuffer queryFileInfo(int fileId, int infoClass,
      int deviceId, int completionId) {
    LittleEndianBuffer buffer = null;
    OpenFile file = (OpenFile) handles.get(fileId);
    if (file == null) {
      buffer = buildInfoResponse(20, 0, deviceId,
          completionId, -1073741816);
      buffer.markEnd();
    } else {
      File f = new File(file.path);
      int fileAttr = 0;
      if (f.isDirectory()) {
        // Attribute bits: directory 16, hidden 2, normal 128 only when neither applies; read-only
        // 1 is added afterwards, so a plain read-only file is 129.
        fileAttr += 16; // directory
      }
      if (f.isHidden()) {
        fileAttr += 2; // hidden
      }
      if (fileAttr == 0) {
        fileAttr = 128; // normal
      }
      if (f.canRead() == true && f.canWrite() == false) {
        fileAttr += 1; // read-only
      }
      long ftime, sectim;
      int hi, lo;

      switch (infoClass) {
      // FileBasicInformation
      case 4:
        // Body is 36 bytes: four 8-byte times and the attributes; the first argument is always
        // body + 20.
        buffer = buildInfoResponse(56, 36,
            deviceId, completionId, 0);
        // The one modification time stands in for creation, access, write and change time.
        ftime = toWindowsFileTime(f.lastModified());
        // The 64-bit value is written as the low 32 bits, then the high 32 bits.
        lo = (int) ftime;
        hi = (int) (ftime >> 32);
        // Creation
        buffer.writeInt(lo);
        buffer.writeInt(hi);
        // Access
        buffer.writeInt(lo);
        buffer.writeInt(hi);
        // Write
        buffer.writeInt(lo);
        buffer.writeInt(hi);
        // Change
        buffer.writeInt(lo);
        buffer.writeInt(hi);
        buffer.writeInt(fileAttr);
        break;
      case 5:
        // FileStandardInformation
        buffer = buildInfoResponse(42, 22,
            deviceId, completionId, 0);
        sectim = f.length();
        lo = (int) sectim;
        hi = (int) (sectim >> 32);
        buffer.writeInt(lo);
        buffer.writeInt(hi); // alloc
        buffer.writeInt(lo);
        buffer.writeInt(hi); // fsize
        buffer.writeInt(1);// links
        buffer.writeByte(0);// delete
        buffer.writeByte(f.isDirectory() ? 1 : 0);// directory
        break;
      // FileAttributeTagInformation
      case 35:
        buffer = buildInfoResponse(28, 8,
            deviceId, completionId, 0);
        buffer.writeInt(fileAttr);
        buffer.writeInt(0);
        break;
      default:
        buffer = buildInfoResponse(20, 0, deviceId,
            completionId, -1073741811);
        break;
      }
      buffer.markEnd();
    }
    return buffer;
  }

  /**
   * Set information about a file.
   * 
   * @param fileId int
   * @param infoClass int
   * @param buf LittleEndianBuffer
   * @return Status
   */
  public final int setFileInfo(int fileId, int infoClass,
      LittleEndianBuffer buf) {
    OpenFile file = (OpenFile) handles.get(fileId);
    int retval = 0;
    if (file == null) {
      retval = -1073741816; // STATUS_INVALID_HANDLE

    } else {
      switch (infoClass) {
      // FileBasicInformation is not supported
      case 4:
        return -1073741637; // STATUS_NOT_SUPPORTED
      // FileRenameInformation
      case 10:
        buf.skip(2);
        int len = buf.readInt();
        if (len <= 0) {
          return -1073741811; // STATUS_INVALID_PARAMETER
        }
        String filenode = buf.readUnicode(len);
        try {
          FileEntry de = (FileEntry) entryTable.lookup(file.deviceId);
          // The new name is built from the device base path, not from the file's current folder,
          // and goes through the same base check as createFile.
          String fn = OpenFile.normalizePath(de.getBasePath() + filenode);
          if (!isWithinBase(de.getBasePath(), fn)) {
            return -1073741790; // STATUS_ACCESS_DENIED
          }
          if (file.raf != null) {
            // The open stream is closed before the rename so the file is not held open while it is
            // moved.
            file.raf.close();
            file.raf = null;
          }
          File f = new File(file.path);
          if (!f.renameTo(new File(fn))) {
            return -1073741790; // STATUS_ACCESS_DENIED
          }
          file.path = fn;
          break;
        } catch (Exception ex) {
          return -1073741790; // STATUS_ACCESS_DENIED
        }
      // FileDispositionInformation
      case 13:
        // Only marks the file; closeFile performs the deletion.
        file.deletePending = true;
        break;
      // FileAllocationInformation, FileEndOfFileInformation
      case 19:
      case 20:
        if (!file.openFile()) {
          return -1073741790; // STATUS_ACCESS_DENIED
        }
        long size = buf.readLong();

        try {
          RandomAccessFile raf = file.raf;
          raf.getChannel().truncate(size);
        } catch (IOException ex) {
          log.log(Level.SEVERE, ex.getMessage(), ex);
          // Any truncate failure is reported as STATUS_DISK_FULL.
          return -1073741697; // STATUS_DISK_FULL
        }
        break;
      default:
        log.warning("IRP Set File Information class not found: " + infoClass);
        return -1073741811; // STATUS_INVALID_PARAMETER
      }
      retval = 0;
    }
    return retval;
  }

  /**
   * Query the file system information.
   * 
   * @param fileId int
   * @param infoClass int
   * @param deviceId int
   * @param completionId int
   * @return LittleEndianBuffer
   */
  public final LittleEndianBuffer queryVolumeInfo(int fileId, int infoClass,
      int deviceId, int completionId) {
    LittleEndianBuffer buffer = null;
    OpenFile file = (OpenFile) handles.get(fileId);
    if (file == null) {
      buffer = buildInfoResponse(20, 0, deviceId,
          completionId, -1073741816);
      buffer.markEnd();
    } else {
      FileEntry de = (FileEntry) entryTable.lookup(file.deviceId);

      switch (infoClass) {
      // FileFsVolumeInformation
      case 1:
        String label = de.label;
        // Length in bytes as UTF-16, two per character; a 4-character label gives slen 8, a
        // 25-byte body and 45 in all.
        int slen = label.length() * 2;
        // Body fixed part is 17 bytes: 8-byte creation time, serial number, label length and one
        // pad byte.
        buffer = buildInfoResponse(slen + 37,
            slen + 17, deviceId, completionId,
            0);
        buffer.writeInt(0);
        buffer.writeInt(0); // volume create time
        buffer.writeInt(de.getSerialNumber()); // volume serial number
        buffer.writeInt(slen); // length of volume string
        buffer.writeByte(0);
        buffer.writeUnicode(label); // unicode
        break;
      // FileFsSizeInformation
      case 3:
        // totalunits=totalsize/blocksize
        long totalUnits = de.getTotalSize() / 512;
        long freeUnits = de.getFreeSize() / 512;
        int blockSize = 512;
        // Body is 24 bytes: two 8-byte counts, then two ints.
        buffer = buildInfoResponse(44, 24,
            deviceId, completionId, 0);
        buffer.writeInt((int) totalUnits);
        buffer.writeInt((int) (totalUnits >> 32)); // high int of total alloc units
        buffer.writeInt((int) freeUnits);
        buffer.writeInt((int) (freeUnits >> 32)); // high int of total free units
        buffer.writeInt(blockSize);
        buffer.writeInt(de.getBytesPerSector());
        break;
      // FileFsAttributeInformation
      case 5:
        String type = "RDPFS";
        // Body is 22 bytes: two flag ints, the name length and the 10 bytes of "RDPFS".
        buffer = buildInfoResponse(42, 22,
            deviceId, completionId, 0);
        buffer.writeInt(0x00000003);
        buffer.writeInt(0x000000FF);
        buffer.writeInt(type.length() * 2);
        buffer.writeUnicode(type);
        break;
      // FileFsFullSizeInformation
      case 7:
        long totalAllocUnits = de.getTotalSize() / 512;
        long callerAvailUnits = de.getFreeSize() / 512;
        long actualAvailUnits = de.getFreeSize() / 512;
        int sectorSize = 512;
        // Body is 32 bytes: three 8-byte counts and two ints.
        buffer = buildInfoResponse(52, 32,
            deviceId, completionId, 0);
        buffer.writeInt((int) totalAllocUnits);
        buffer.writeInt((int) (totalAllocUnits >> 32));
        buffer.writeInt((int) callerAvailUnits);
        buffer.writeInt((int) (callerAvailUnits >> 32));
        buffer.writeInt((int) actualAvailUnits);
        buffer.writeInt((int) (actualAvailUnits >> 32));
        buffer.writeInt(sectorSize);
        buffer.writeInt(de.getBytesPerSector());
        break;
      default:
        log.warning("unimplemented IRP Query Volume Information class:"
            + infoClass);
        buffer = buildInfoResponse(20, 0, deviceId,
            completionId, -1073741637);
        break;
      }
      buffer.markEnd();
    }
    return buffer;
  }

  /**
   * Returns the next directory entry matching the search pattern.
   *
   * @param fileId int
   * @param infoClass int
   * @param pattern String
   * @param deviceId int
   * @param completionId int
   */
  public final LittleEndianBuffer queryDirectoryInfo(int fileId, int infoClass,
      String pattern, int deviceId, int completionId) {
    LittleEndianBuffer buffer = null;
    OpenFile file = (OpenFile) handles.get(fileId);
    if (file == null) {
      buffer = buildResponse(deviceId, completionId,
          -1073741816);
      buffer.skip(1);
      buffer.markEnd();
    } else {
      File info = null;

      switch (infoClass) {
      // FileDirectoryInformation, FileFullDirectoryInformation,
      // FileBothDirectoryInformation, FileNamesInformation
      case 1:
      case 2:
      case 3:
      case 12:
        if (pattern != null && pattern.length() > 0) {
          // Keeps only the part after the last backslash, so "\dir\*.txt" becomes "*.txt".
          file.searchPattern = pattern.substring(pattern.lastIndexOf('\\') + 1);
          String fn = file.path;
          File hf = new File(fn);
          File[] fileLst = hf.listFiles(new WildcardFilter(file.searchPattern));
          // A non-empty pattern restarts the enumeration with a fresh filtered list; a null or
          // empty pattern continues from the entry after the one last returned.
          file.setFileList(fileLst);

        }

        // An unsupported class leaves info null; the second switch then answers
        // STATUS_NOT_SUPPORTED through its default.
        info = file.nextFile();

        if (info == null) {
          // Build a response indicating an empty buffer, and status code of
          // STATUS_NO_MORE_FILES
          buffer = buildResponse(deviceId, completionId,
              -2147483642);
          buffer.skip(1);
          buffer.markEnd();
          return buffer;
        }
        break;
      default:
        log.warning("unimplemented info calss:" + infoClass);
        break;
      }
      switch (infoClass) {
      // FileDirectoryInformation
      case 1:
        String fname = info.getName();
        // The fixed part is 84 - 20 = 64 body bytes: two ints, four 8-byte times, two 8-byte sizes
        // and the attributes. A 5-character name gives 94 bytes in all.
        int respSize = 84 + fname.length() * 2;
        int bufSize = respSize - 20;
        buffer = buildInfoResponse(respSize, bufSize, deviceId,
            completionId, 0);
        buffer.writeInt(0);
        buffer.writeInt(0);
        writeFileTimes(buffer, info);
        writeFileAttributes(buffer, info);
        fname = info.getName();
        buffer.writeInt(fname.length() * 2); // name length
        buffer.writeUnicode(fname); // name
        buffer.markEnd();
        break;
      // FileFullDirectoryInformation
      case 2:
        fname = info.getName();
        // Same layout as class 1 plus a 4-byte zero field before the name, so the fixed body is 68
        // bytes.
        respSize = 88 + fname.length() * 2;
        bufSize = respSize - 20;
        buffer = buildInfoResponse(respSize, bufSize, deviceId,
            completionId, 0);
        buffer.writeInt(0);
        buffer.writeInt(0);
        writeFileTimes(buffer, info);
        writeFileAttributes(buffer, info);
        fname = info.getName();
        buffer.writeInt(fname.length() * 2); // name length
        buffer.writeInt(0);
        buffer.writeUnicode(fname); // name
        buffer.markEnd();
        break;
      // FileBothDirectoryInformation
      case 3:
        fname = info.getName();
        // Fixed body is 94 bytes (MS-FSCC 2.4.8): the 64 of class 1, EaSize, ShortNameLength,
        // Reserved and the 24-byte ShortName before the name.
        respSize = 114 + fname.length() * 2;
        bufSize = respSize - 20;
        buffer = buildInfoResponse(respSize, bufSize, deviceId,
            completionId, 0);
        buffer.writeInt(0);
        buffer.writeInt(0);
        writeFileTimes(buffer, info);
        writeFileAttributes(buffer, info);
        fname = info.getName();
        buffer.writeInt(fname.length() * 2); // name length
        buffer.skip(4);
        buffer.writeByte(0);
        buffer.writeByte(0);
        buffer.skip(24);
        buffer.writeUnicode(fname); // name
        buffer.markEnd();
        break;
      // FileNamesInformation
      case 12:
        fname = info.getName();
        // Fixed body is 12 bytes: two ints and the name length.
        respSize = 32 + fname.length() * 2;
        bufSize = respSize - 20;
        buffer = buildInfoResponse(respSize, bufSize, deviceId,
            completionId, 0);
        buffer.writeInt(0);
        buffer.writeInt(0);
        fname = info.getName();
        buffer.writeInt(fname.length() * 2); // name length
        buffer.writeUnicode(fname); // name
        buffer.markEnd();
        break;
      default:
        log.warning("unimplemented Query Directory Information class:"
            + infoClass);
        buffer = buildResponse(deviceId, completionId,
            -1073741637);
        buffer.skip(1);
        buffer.markEnd();
        break;
      }
    }
    return buffer;
  }

  private static long toWindowsFileTime(long javaMillis) {
    // Converts Java epoch milliseconds to Windows file time: whole seconds plus the seconds
    // between the two epochs, scaled to 100 ns ticks. Sub-second precision is dropped, so 1500 ms
    // gives (1 + 11644473600) * 10000000 = 116444736010000000.
    return (javaMillis / 1000 + 11644473600L) * 10000000;
  }

  private static void writeFileTimes(LittleEndianBuffer res, File info) {
    long ftime = toWindowsFileTime(info.lastModified());
    int lo = (int) ftime;
    int hi = (int) (ftime >> 32);
    res.writeInt(lo);
    res.writeInt(hi);
    res.writeInt(lo);
    res.writeInt(hi);
    res.writeInt(lo);
    res.writeInt(hi);
    res.writeInt(lo);
    res.writeInt(hi);

  }

  private static void writeFileAttributes(LittleEndianBuffer res, File info) {
    int fileAttr = 0;
    if (info.isDirectory()) {
      fileAttr += 16; // directory
    }
    if (info.isHidden()) {
      fileAttr += 2; // hidden
    }
    if (fileAttr == 0) {
      fileAttr = 128; // normal
    }
    if (info.canRead() == true && info.canWrite() == false) {
      fileAttr += 1; // read-only
    }
    // The same length is written as both end-of-file size and allocation size.
    long sectim = info.length();
    int lo = (int) sectim;
    int hi = (int) (sectim >> 32);
    res.writeInt(lo);
    res.writeInt(hi); // fsize
    res.writeInt(lo);
    res.writeInt(hi); // alloc
    res.writeInt(fileAttr);
  }

  /**
   * Perform a device I/O control request
   * 
   * @param deviceId
   * @param completionId
   * @return LittleEndianBuffer
   */
  @Override
  public final LittleEndianBuffer deviceControl(int deviceId, int completionId) {
    // Every control request is answered with STATUS_INVALID_PARAMETER.
    LittleEndianBuffer buffer = buildResponse(deviceId, completionId,
        -1073741811);
    buffer.writeByte(0);
    buffer.markEnd();
    return buffer;
  }

  private static FileLock tryLockRegion(FileChannel ch, long start,
      long stop, boolean shared, boolean block) {
    try {
      return block ? ch.lock(start, stop, shared) : ch.tryLock(start, stop,
          shared);
    } catch (Throwable e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Lock or unlock a file region for byte range locking.
   * 
   * @param fileId int
   * @param lockType int
   * @param lockLen long
   * @param lockOff long
   * @param block boolean
   * @return Status
   */
  public final int lockFileRegion(int fileId, int lockType, long lockLen,
      long lockOff, boolean block) {
    // Get the file details
    OpenFile file = (OpenFile) handles.get(fileId);
    if (file == null) {
      return -1073741816; // STATUS_INVALID_HANDLE
    }
    file.openFile();
    if (file.isOpen() == false) {
      return -1073741790; // STATUS_ACCESS_DENIED
    }
    FileChannel ch = file.raf.getChannel();
    if (file.locks == null) {
      file.locks = new Hashtable();
    }
    Hashtable locks = file.locks;
    switch (lockType) {
    // shared lock
    case 2:
      try {
        FileLock lock = tryLockRegion(ch, lockOff, lockLen, true, block);
        if (lock == null) {
          return -1073741790;
        }
        // Locks are keyed by "offset-length", e.g. "100-50"; a release only finds the lock when
        // called with the same offset and length.
        locks.put(lockOff + "-" + lockLen, lock);
      } catch (Exception ex) {
        ex.printStackTrace();
        return -1073741790;
      }
      break;
    // exclusive lock
    case 3:
      try {

        FileLock lock = tryLockRegion(ch, lockOff, lockLen, false, block);
        if (lock == null) {
          return -1073741790;
        }
        locks.put(lockOff + "-" + lockLen, lock);
      } catch (Exception ex) {
        ex.printStackTrace();
        return -1073741790;
      }
      break;
    // release
    case 4:
    // Lock types other than 2 to 5 fall through and return success without any action.
    case 5:
      try {
        FileLock lock = (FileLock) locks.get(lockOff + "-" + lockLen);
        if (lock != null) {
          lock.release();
        }
      } catch (Exception ex) {
        ex.printStackTrace();
        return -1073741790;
      }
      break;
    }
    return 0;
  }

  /**
   * Close all open files
   */
  @Override
  public final void closeAll() {
    Collection c = handles.values();
    Iterator itr = c.iterator();
    while (itr.hasNext()) {
      OpenFile file = (OpenFile) itr.next();
      if (file.raf != null) {
        try {
          file.raf.close();
          file.raf = null;
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    // Streams are closed first; pending deletions are not carried out here.
    handles.clear();
  }
}
