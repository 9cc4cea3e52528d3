/*
 * Static helpers for the SDK screens. HTTP requests and image downloads run on background threads
 * and report back through a Handler. Other helpers produce MD5 hex digests, UTF-8 URL encoding and
 * decoding, a single reused centred Toast, and an 11-digit mobile number check.
 */
package com.jallevio.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

//一些工具类方法
public class SDKHelp {

    //url请求，通过Handler回调请求的结果
    public static void RequestURL(int type, boolean bPost, String url, Handler handler) {
        // Runs the request on a new thread. The caller gets the result later as a Message on the
        // handler's looper, with what = type and obj = the response body or null.
        new Thread(new URLRequst(type, bPost, url, handler)).start();
    }

    static class URLRequst implements Runnable {
        private int m_type;
        private String m_url;
        private boolean m_bPost;
        private Handler m_handler;
        public URLRequst(int type, boolean bPost, String url, Handler handler) {
            this.m_type = type;
            this.m_url = url;
            this.m_bPost = bPost;
            this.m_handler = handler;
        }

        @Override
        public void run() {
            // result stays null when connecting or reading fails, and the message is still sent,
            // so each request yields exactly one reply.
            String result = null;
            HttpURLConnection connection = null;
            InputStreamReader inputReader = null;
            try {
                URL url = new URL(this.m_url);
                connection = (HttpURLConnection)url.openConnection();
                // Only the method changes for POST and no body is written, so any parameters must
                // already be in the URL's query string.
                connection.setRequestMethod(this.m_bPost ? "POST" : "GET");
                inputReader = new InputStreamReader(connection.getInputStream());
                BufferedReader reader = new BufferedReader(inputReader);
                StringBuffer strBuffer = new StringBuffer();
                String line = null;
                // Lines are joined without separators, so a multi-line body comes back as one
                // line.
                while((line = reader.readLine()) != null) {
                    strBuffer.append(line);
                }
                result = strBuffer.toString();
            }catch (Exception e) {
                e.printStackTrace();
            }finally {
                if(connection != null) {
                    connection.disconnect();
                }
                if(inputReader != null) {
                    try {
                        inputReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            this.m_handler.sendMessage(this.m_handler.obtainMessage(this.m_type, result));
        }
    }

    //md5 摘要
    public static String md5(String string) {
        String s = "";
        byte[] hash;
        try {
            // Digests the UTF-8 bytes; on an algorithm or encoding exception the empty string is
            // returned instead.
            hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            return s;
        } catch (UnsupportedEncodingException e) {
            return s;
        }

        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            // Pads values below 0x10: byte 0x0A gives "0a" rather than "a", and byte -1 masked to
            // 0xFF gives "ff". The 16 digest bytes therefore give 32 lowercase hex characters.
            if ((b & 0xFF) < 0x10)
                hex.append("0");
            hex.append(Integer.toHexString(b & 0xFF));
        }
        s = hex.toString();
        return s;
    }

    //url编码
    public static String encode(String string) {
        // Any exception is swallowed and "" is returned, so callers never see a throw from here.
        String s = "";
        try {
            s = URLEncoder.encode(string, "UTF-8");
        }catch (Exception e) {}
        return s;
    }

    //url解码
    public static String decode(String string) {
        String s = "";
        try {
            s = URLDecoder.decode(string, "UTF-8");
        }catch (Exception e) {}
        return s;
    }

    //显示通知
    private static Toast s_toast = null;
    public static void ShowToast(Context context , int resId, int duration) {
        // resId must be a string resource; this overload is how the error IDs from
        // UserDelegate.GetErrorStringID are shown.
        ShowToast(context, context.getResources().getString(resId), duration);
    }

    /**
     * 显示浮动提示
     *
     * @param context
     * @param msg
     *            显示
     * @param duration
     *            显示的长度
     */
    public static void ShowToast(Context context, String msg,
                                 int duration) {
        if (s_toast != null) {
            s_toast.setText(msg);
            s_toast.setDuration(duration);
            s_toast.setGravity(Gravity.CENTER, 0, 0);
            s_toast.show();
        } else {
            // Built from the application context, so the kept Toast does not hold on to the first
            // caller's Activity.
            s_toast = Toast.makeText(context.getApplicationContext(), msg, duration);
            s_toast.setGravity(Gravity.CENTER, 0, 0);
            s_toast.show();
        }
    }

    //判断字符串是否为手机号码
    public static boolean isMobileNO(String mobiles) {
        // Accepts exactly 11 digits: a 1, then a digit from 3 to 9, then nine more. A string
        // starting "12" fails, and null or empty returns false.
        String telRegex = "[1][3-9]\\d{9}";
        if (TextUtils.isEmpty(mobiles))
            return false;
        else
            return mobiles.matches(telRegex);
    }

    public static void ImageURL(String szImgUrl, Handler handler) {
        // ImageRequst is passed in only as a Runnable, so its run executes on the new thread.
        new Thread(new ImageRequst(szImgUrl, handler)).start();
    }

    //url图片请求
    private static class ImageRequst extends Thread {
        private String szImgUrl = "";
        private Handler m_handler = null;
        public ImageRequst(String szImgUrl , Handler handler) {
            this.szImgUrl = szImgUrl;
            this.m_handler = handler;
        }
        public void run() {
            Bitmap bmp = null;
            InputStream is = null;
            try {
                is = new URL (szImgUrl).openStream();
            }catch(Exception e) {
                e.printStackTrace();
                Log.d("AndroidShare","网络图片路径错误");
            }

            // what = 1 carries the decoded Bitmap, which may be null if decoding fails; what = 0
            // carries an error text. Each send first removes pending messages with the same what,
            // so only the newest is queued.
            if (is != null) {
                bmp = BitmapFactory.decodeStream(is);
                try { is.close(); } catch (IOException e) { }
                //发送网络请求成功的消息
                m_handler.removeMessages(1);
                m_handler.sendMessage(m_handler.obtainMessage(1, bmp));
            } else {
                m_handler.removeMessages(0);
                Message msg = m_handler.obtainMessage(0, "网络图片路径错误");
                m_handler.sendMessage(msg);
            }
        }
    }
}
