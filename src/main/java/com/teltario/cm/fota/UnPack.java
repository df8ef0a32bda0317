/*
 * Splits an update package file into separate ua, fs and fw files under /data/dm/ and checks each
 * one against an HMAC-SHA1 stored in the package's header. do_unpack calls readAllFromFile, which
 * reads the serialized Header and then passes each part with a positive length to
 * writeToDeltaFile. That method copies the part out and returns its HMAC. If any computed HMAC
 * differs from the header's, or no part was written, every file in /data/dm/ is removed and the
 * include flags are cleared. The package file itself is deleted whether or not it passed.
 */
package com.teltario.cm.fota;

import android.util.Log;

import com.teltario.cm.exception.PathNotCreateException;
import com.teltario.cm.util.CMLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class UnPack {
    Header mHeader;
    private final static String TAG = "UnPack";
    /**
     * Set to true only after do_unpack gets SUCCESS from readAllFromFile.
     */
    boolean mIsReadFromFile = false;
    
    /**
     * Each flag turns true once its part is written and is reset to false if the package fails any
     * check.
     */
    private boolean mIsIncludeFS = false;
    private boolean mIsIncludeFW = false;
    private boolean mIsIncludeUA = false;
    
    public enum ResultCode{SUCCESS, PATH_NOT_CREATE, DELTA_FILE_NOT_FOUND, UA_SIGNATURE_ERROR,
        FS_SIGNATURE_ERROR, FW_SIGNATURE_ERROR, NO_FILE_IN_UPDATE_PACKAGE}
    
    public boolean isIncludeFS() {
        return mIsIncludeFS;
    }
    
    public boolean isIncludeFW() {
        return mIsIncludeFW;
    }
    
    public boolean isIncludeUA() {
        return mIsIncludeUA;
    }
    
    /**
     * Copies len bytes from the current position of fis into fileName and feeds the same bytes to
     * the HMAC. It leaves fis just past this part, so the next call reads the following part. When
     * len is zero or less it creates no file and returns null.
     */
    private byte[] writeToDeltaFile(FileInputStream fis, String fileName, int len) throws FileNotFoundException, IOException, NoSuchAlgorithmException, InvalidKeyException{
        byte[] sig = null;
        if(len > 0){
            FileOutputStream fos = new FileOutputStream(fileName);
            int readLen = 0;
            byte[] buf = new byte[1024];
            Mac hmacSha1 = Mac.getInstance("HmacSHA1");
            Key KeySpec = new SecretKeySpec(Common.KEY, 0, Common.KEY.length, hmacSha1.getAlgorithm());
            hmacSha1.init(KeySpec);
            do{
                // Asks for no more than the bytes still owed, so the copy never reads into the
                // next part; for example, len 2500 is read as 1024, 1024 and 452 bytes.
                int temp = fis.read(buf, 0, Math.min(buf.length, len - readLen));
                // If the stream ends early, the HMAC covers only the bytes that were read, so it
                // will not match the header's value.
                if(temp == -1) break;
                hmacSha1.update(buf, 0, temp);
                fos.write(buf,0,temp);
                readLen += temp;
            }while(readLen < len);
            fos.close();
            sig = hmacSha1.doFinal();
        }
        return sig;
    }
    
    ResultCode readAllFromFile(String fileName) throws PathNotCreateException{
        byte[] ua_sig = null;
        byte[] fs_sig = null;
        byte[] fw_sig = null;
        ResultCode result = ResultCode.SUCCESS;
        File fileDir = new File("/data/dm/");
        if(!fileDir.exists()){
            // The exception escapes to do_unpack, which turns it into PATH_NOT_CREATE.
            if(!fileDir.mkdirs()) throw new PathNotCreateException();
        }
        File deltaFile = new File(fileName);
        if(!deltaFile.exists()){
            Log.v(TAG,"File not found: " + fileName);
            result = ResultCode.DELTA_FILE_NOT_FOUND;
        }else{
            try{
                // Package layout: serialized Header, then the ua, fs and fw data in that order.
                FileInputStream fis = new FileInputStream(deltaFile);
                // Only the Header and what its fields hold are read; any other class in the stream is refused.
                ObjectInputStream ois = new ObjectInputStream(fis) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        // "[B" is the JVM name for byte[], which the signature fields need; Enum
                        // is listed because the priority enum's descriptor names it.
                        if (!Arrays.asList(Header.class.getName(), Common.priority.class.getName(), Enum.class.getName(), "[B").contains(desc.getName()))
                            throw new InvalidClassException(desc.getName(), "not in an update package header");
                        return super.resolveClass(desc);
                    }
                };
                mHeader = (Header) ois.readObject();
                Log.v(TAG, mHeader.toString());
                // The parts are read in ua, fs, fw order because they sit back to back after the
                // header.
                if(mHeader.ua_length > 0){
                    Log.v(TAG, "write ua");
                    ua_sig = writeToDeltaFile(fis,"/data/dm/ua", mHeader.ua_length);
                    mIsIncludeUA = true;
                }
                if(mHeader.fs_length > 0){
                    Log.v(TAG, "write fs");
                    fs_sig = writeToDeltaFile(fis, "/data/dm/fs", mHeader.fs_length);
                    mIsIncludeFS = true;
                }
                if(mHeader.fw_length > 0){
                    Log.v(TAG, "write fw");
                    fw_sig = writeToDeltaFile(fis, "/data/dm/fw", mHeader.fw_length);
                    mIsIncludeFW = true;
                }
                fis.close();
            }catch (FileNotFoundException e1){
                e1.printStackTrace();
            }catch (IOException e1){
                e1.printStackTrace();
            }catch (ClassNotFoundException e1){
                e1.printStackTrace();
            }catch (InvalidKeyException e1){
                e1.printStackTrace();
            }catch (NoSuchAlgorithmException e1){
                e1.printStackTrace();
            }finally{
                // Runs even after a caught exception. Arrays.equals treats two nulls as equal, so
                // a part with length 0 passes only if its header signature is also null.
                if(ua_sig == null && fs_sig == null && fw_sig == null){
                    Log.e(TAG, "no file in update package;");
                    result = ResultCode.NO_FILE_IN_UPDATE_PACKAGE;
                }else if(!Arrays.equals(ua_sig, mHeader.ua_sig)){
                    Log.e(TAG, "ua sig error;");
                    result = ResultCode.UA_SIGNATURE_ERROR;
                }else if(!Arrays.equals(fs_sig, mHeader.fs_sig)){
                    Log.e(TAG, "fs sig error;");
                    result = ResultCode.FS_SIGNATURE_ERROR;
                }else if(!Arrays.equals(fw_sig, mHeader.fw_sig)){
                    Log.e(TAG, "fw sig error;");
                    result = ResultCode.FW_SIGNATURE_ERROR;
                }
                if(result != ResultCode.SUCCESS){
                    Log.e(TAG, "delete all files");
                    // Removes every file directly in /data/dm/, including parts from this package
                    // that had already passed.
                    deleteUpdates();
                    mIsIncludeUA = false;
                    mIsIncludeFW = false;
                    mIsIncludeFS = false;
                }
                deleteFile(deltaFile);
            }
        }
        return result;
    }
    
    private static void deleteFile(File file) {
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    /**
     * Returns the result of readAllFromFile unchanged unless the directory could not be created,
     * in which case it returns PATH_NOT_CREATE.
     */
    public ResultCode do_unpack(String fileName){
        ResultCode ret = ResultCode.SUCCESS;
        try {
            ret = readAllFromFile(fileName);
            if(ret != ResultCode.SUCCESS) return ret;
        } catch(PathNotCreateException e){
            Log.e(TAG, "Path not create.");
            return ResultCode.PATH_NOT_CREATE;
        }
        mIsReadFromFile = true;
        return ResultCode.SUCCESS;
    }
    
    /**
     * Deletes only the direct entries of /data/dm/; File.delete does not remove a subdirectory
     * that is not empty. If /data/dm/ exists as a plain file, that file is deleted instead.
     */
    public static void deleteUpdates() {
        CMLog.logD(TAG, "Delete all Update Files.");
        File dmDir = new File("/data/dm/");
        if (dmDir.exists()) {
            if (dmDir.isDirectory()) {
                File[] files = dmDir.listFiles();
                for (File f : files) {
                    deleteFile(f);
                }
            } else {
                dmDir.delete();
            }
        }
    }
}
