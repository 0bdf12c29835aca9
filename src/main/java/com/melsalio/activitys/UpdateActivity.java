/*
 * Offers an application update whose download URL, description and version code arrive as intent
 * extras, then downloads the package and hands it to the system installer. update builds a
 * progress dialog and shows a confirm box; accepting runs DownFile on a worker thread, declining
 * records the version code as skipped. DownFile writes the response to a fixed APK path and
 * reports to the main-thread handler with codes 0 (size known), 1 (progress), 2 (done) and 3
 * (failure). The cancel paths disconnect the shared connection and delete the partial file, which
 * makes the worker's blocked read fail.
 */
package com.melsalio.activitys;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.melsalio.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateActivity extends BroadcastActivity
{

   /**
    * Running count of bytes written, read by the handler for message 1; it is never reset, so it
    * counts from zero only for the first download of an activity instance.
    */
   private int                           totalLength        = 0;       // 已下载大小

   /**
    * Content length reported by the server, -1 when the response does not declare one; the handler
    * uses it as the progress maximum.
    */
   private int                           FileLength;
   private int                           downFileLength;

   private String                        desc;

   private String                        downUrl;

   private String                        fileSavePath;

   private int                           code;

   private String                        savaPath           = Environment
         .getExternalStorageDirectory() + "/MiniCAD/update/";            // 下载的目标路径
   private ProgressDialog                m_pDialog;                            // 进度条

   private SharedPreferences             sp;

   private SharedPreferences.Editor      editor;

   private Toast                         toast              = null;

   /**
    * Shared between the worker thread and the cancel listeners so either cancel path can abort a
    * running download by disconnecting it.
    */
   private HttpURLConnection             connection;

   private InputStream                   is;

   private FileOutputStream              os;

   /**
    * Created while the activity is constructed on the main thread, so handleMessage runs there and
    * may update the dialog and start activities, which the worker thread does not do itself.
    */
   @SuppressLint("HandlerLeak")
   private Handler                       handler            = new Handler()
                                                            {

                                                               @Override
                                                               public void handleMessage(
                                                                     Message msg)
                                                               {

                                                                  // Tests the main thread, not the worker; no message
                                                                  // is handled if it has been interrupted.
                                                                  if ( !Thread
                                                                        .currentThread()
                                                                        .isInterrupted() )
                                                                  {
                                                                     // 下载进度条
                                                                     switch (msg.what)
                                                                     {
                                                                     case 0:// 设置文件大小
                                                                        m_pDialog
                                                                              .setMax(FileLength);
                                                                        break;
                                                                     case 1: // 更新进度条
                                                                        m_pDialog
                                                                              .setProgress(totalLength);
                                                                        break;
                                                                     case 2: // 下载结束
                                                                    	showToastMsg(toast, UpdateActivity.this, getApplicationContext()
																                    							.getResources()
																                    							.getString( R.string.id_aupdate_downin ), 0);
                                                                        m_pDialog
                                                                              .cancel();
                                                                        // 进入安装界面，安装APK
                                                                        Intent intent = new Intent();
                                                                        // The installer is started as a new task and this
                                                                        // activity finishes right after, so the install
                                                                        // screen does not depend on it.
                                                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
                                                                        intent.setAction(Intent.ACTION_VIEW);
                                                                        // The URI points at fileSavePath, the same file
                                                                        // DownFile wrote; the MIME type selects the package
                                                                        // installer.
                                                                        intent.setDataAndType(
                                                                              Uri
                                                                                    .fromFile(new File(
                                                                                          fileSavePath)),
                                                                              "application/vnd.android.package-archive");
                                                                        startActivity(intent);
                                                                        // 关闭当前Activity
                                                                        UpdateActivity.this
                                                                              .finish();
                                                                        break;
                                                                     case 3: // 下载失败; after Cancel the screen is already closing
                                                                        // Cancelling also leads here, since disconnecting
                                                                        // makes the worker's read throw; the check keeps
                                                                        // that path from showing the network error toast.
                                                                        if ( !isFinishing() )
                                                                        {
                                                                           showToastMsg(toast, UpdateActivity.this, getString(R.string.network_abnormal), 0);
                                                                           m_pDialog.cancel();
                                                                           UpdateActivity.this.finish();
                                                                        }
                                                                        break;
                                                                     }
                                                                  }
                                                               }
                                                            };
   @Override
   protected void onCreate(Bundle savedInstanceState)
   {

      super.onCreate(savedInstanceState);
      update();
   }

   private void update()
   {

      fileSavePath = Environment.getExternalStorageDirectory()
            + "/MiniCAD/update/update.apk";
      // These preferences receive jump_version, the version code the user chose to skip.
      sp = getSharedPreferences(
            "com.melsalio.SQ.oda_config",
            Context.MODE_PRIVATE);
      editor = sp.edit();
      NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      notificationManager.cancel(0);
      Intent intent = getIntent();
      downUrl = intent.getStringExtra("url");
      desc = intent.getStringExtra("desc");
      // A missing code extra becomes 0.
      code = intent.getIntExtra("code", 0);
      // 设置ProgressDialog属性
      m_pDialog = new ProgressDialog(this);
      m_pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
      m_pDialog.setTitle(R.string.id_aupdate_loading);
      m_pDialog.setIndeterminate(false);
      // Not cancelable, so Back cannot hide the dialog while the download keeps running; only its
      // button stops it.
      m_pDialog.setCancelable(false);
      m_pDialog.setButton(getText(R.string.canlse),
            new DialogInterface.OnClickListener()
            {

               public void onClick(DialogInterface dialog, int which)
               {
                  // Disconnecting makes the worker's read throw, and its catch deletes the file
                  // again and posts message 3; deleting here also covers a file left from before
                  // the download started.
                  dialog.cancel();
                  m_pDialog.cancel();
                  if ( connection != null )
                     connection.disconnect();
                  File file = new File(fileSavePath);
                  file.delete();
                  // 关闭当前Activity
                  UpdateActivity.this.finish(); // 点取消按钮,断开下载
               }
            });
      // The progress dialog appears only after the positive choice; this confirm box with two
      // buttons and no third comes first.
      messageBox(getString(R.string.check_update_hint), desc,
            R.drawable.ic_launcher, getString(R.string.update_now),
            getString(R.string.jump_update), null,
            new DialogInterface.OnClickListener()
            {

               public void onClick(DialogInterface dialog, int which)
               {
                  // Any button other than the positive one counts as skipping this version.
                  if ( which == DialogInterface.BUTTON_POSITIVE )// 立即更新
                  {

                     // 显示进度条，并且在新的线程运行DownFile
                     m_pDialog.show();
                     // The download runs off the main thread because network access there would
                     // block the UI; progress returns only through handler messages.
                     Thread thread = new Thread()
                     {
                        public void run()
                        {
                           try
                           {
                              DownFile(downUrl); // 调用DownFile，下载文件
                           }
                           catch ( Exception e )
                           {
                              e.printStackTrace();
                           }
                        }
                     };
                     thread.start(); // 启动线程.
                  }
                  else
                  {
                     // Storing code marks this version as skipped in the config preferences.
                     editor.putInt("jump_version", code);
                     editor.commit();
                     // 关闭当前Activity
                     UpdateActivity.this.finish();

                  }
               }
            }, new DialogInterface.OnCancelListener()
            {

               // Dismissing the box without a button finishes the activity like a cancel;
               // connection is normally still null here because only the positive button starts a
               // download.
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  if ( connection != null )
                     connection.disconnect();
                  File file = new File(fileSavePath);
                  file.delete();
                  // 关闭当前Activity
                  UpdateActivity.this.finish();
               }
            });

   }

   @Override
   protected void onDestroy()
   {

      // The last toast may still be showing when the activity ends; cancelling it keeps it from
      // staying on screen.
      if ( toast != null )
         toast.cancel();
      super.onDestroy();
   }

   /**
    * Runs on the worker thread and ends by posting either 2 after the last chunk or 3 when any
    * exception occurs before that.
    */
   private void DownFile(String saveUrl)
   {
      try
      {

         File dir = new File(savaPath);
         if ( !dir.exists() )
         {
            dir.mkdir(); // 创建文件夹
         }

         File saveFile = new File(fileSavePath);
         if ( !saveFile.exists() )
         {
            try
            {
               saveFile.createNewFile();
            }
            catch ( Exception e )
            {
               e.printStackTrace();
            }
         }
         URL upurl = new URL(saveUrl);
         connection = (HttpURLConnection) upurl.openConnection();
         connection.setRequestProperty("User-Agent", "PacificHttpClient");
         connection.setConnectTimeout(10000);//设置连接服务器所用的时间（连接超时）
         connection.setReadTimeout(20000);//设置从服务器读取数据时用的时间 （读取超时）
         is = connection.getInputStream();
          
         Message message;
         // Opening with append false truncates any earlier partial APK at the same path.
         os = new FileOutputStream(saveFile, false);
         byte[] buffer = new byte[1024 * 4];
         FileLength = connection.getContentLength();
         // A new Message is built for each send because a sent message belongs to the handler's
         // queue until it is delivered.
         message = new Message();
         message.what = 0;    // 文件大小取得完成
         handler.sendMessage(message);
         downFileLength = 0;
         // Each chunk of up to 4096 bytes posts one progress message, so a 1048576-byte file
         // produces at least 256 of them; read returns -1 at end of stream, ending the loop.
         while ( (downFileLength = is.read(buffer)) > 0 )
         {
            os.write(buffer, 0, downFileLength);
            totalLength = totalLength + downFileLength;
            message = new Message();
            message.what = 1;  // 正在下载
            handler.sendMessage(message);
         }
         message = new Message();
         message.what = 2;    // 下载完成
         handler.sendMessage(message);
      }
      catch ( Exception e )
      {
         // Deleting the partial file means a truncated package is never left at fileSavePath;
         // message 3 then closes the screen unless a cancel already did.
         if ( connection != null )
            connection.disconnect();
         File file = new File(fileSavePath);
         file.delete();
         e.printStackTrace();
         handler.sendEmptyMessage(3);
      }
      finally
      {
         // disconnect runs again even after the catch did it; each stream is closed in its own try
         // so a failure closing one still lets the other close.
         if ( connection != null )
         {
            connection.disconnect();
         }
         if ( is != null )
         {
            try
            {
               is.close();
            }
            catch ( IOException e )
            {
               e.printStackTrace();
            }
         }
         if ( os != null )
         {
            try
            {
               os.close();
            }
            catch ( IOException e )
            {
               e.printStackTrace();
            }
         }
      }
   }
}
