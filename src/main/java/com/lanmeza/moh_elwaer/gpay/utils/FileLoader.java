/*
 * Copies a raw resource into the app's private files directory under the given name, once, and
 * returns that file. Later calls find the file already there and return it without copying, even
 * if the resource has changed.
 */
package com.lanmeza.moh_elwaer.gpay.utils;

import android.content.Context;

import com.lanmeza.moh_elwaer.gpay.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileLoader {

    public static File loadRawFile(MainActivity context,String filename,int id) throws IOException {
        File secretKeyStoreFile = new File(context.getFilesDir(),filename);
        if(!secretKeyStoreFile.exists()){
            InputStream is = context.getResources().openRawResource(id);
            FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
            byte[] buffer = new byte[1000];
            int read;
            // Copies in chunks of up to 1000 bytes, because read may return fewer bytes than
            // asked. The loop ends when read returns -1 at end of stream.
            while ((read = is.read(buffer))>0){
                fos.write(buffer,0,read);
            }
            fos.close();
        }
        return secretKeyStoreFile;
    }
}
