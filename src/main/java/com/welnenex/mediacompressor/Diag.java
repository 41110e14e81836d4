/*
 * Writes timestamped diagnostic lines to logcat at once and to diagnostics.txt in the app's files
 * directory on one background thread, which also trims the file when it grows large. device()
 * builds a one-line summary of OS, model, power-save, thermal status and app version.
 */
package com.welnenex.mediacompressor;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** 진단 로그 — logcat과 앱 내부의 diagnostics.txt에 함께 기록 */
final class Diag {
  /**
   * A single worker runs the queued writes one at a time in submission order, so a trim and the
   * appends after it never interleave.
   */
  private static final ExecutorService queue=Executors.newSingleThreadExecutor();

  static File file(Context c){return new File(c.getFilesDir(),"diagnostics.txt");}

  static void log(Context c,String message){
    // The timestamp is taken on the calling thread, so it reflects when log was called, not when
    // the write runs.
    String line=new SimpleDateFormat("MM-dd HH:mm:ss",Locale.US).format(new Date())+" "+message+"\n";
    Log.i("MediaCompressor",message);
    File file=file(c);
    queue.execute(()->{
      try{
        // 300000바이트를 넘으면 마지막 150000바이트만 남긴다
        if(file.length()>300000){
          byte[] keep=Library.readAll(file);
          try(FileOutputStream stream=new FileOutputStream(file)){stream.write(keep,keep.length-150000,150000);}
        }
        try(FileOutputStream stream=new FileOutputStream(file,true)){stream.write(line.getBytes("UTF-8"));}
      }catch(IOException ignored){}
    });
  }

  static String device(Context c){
    PowerManager power=(PowerManager)c.getSystemService(Context.POWER_SERVICE);
    String version="?";
    try{version=String.valueOf(c.getPackageManager().getPackageInfo(c.getPackageName(),0).getLongVersionCode());}catch(Exception ignored){}
    // A missing power service gives false for power-save and -1 for the thermal status.
    return "Android "+Build.VERSION.RELEASE+" · "+Build.MODEL+" · 절전 "+(power!=null&&power.isPowerSaveMode())+" · 온도 "+(power!=null?power.getCurrentThermalStatus():-1)+" · 앱 버전 "+version;
  }
}
