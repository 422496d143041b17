/*
 * Stand-in for the crash-report library com.nullwire.trace, which no package registry serves;
 * it holds register(Context, String) alone, the one member that the app calls.
 * A crash writes the dying thread's stack trace to a file in the app's files folder and is then
 * handed on to the handler that was there before; each register sends the traces that earlier
 * crashes left to the URL by HTTP POST, on a background thread, and deletes those accepted.
 */
package com.nullwire.trace;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

public class ExceptionHandler {
	private static final String SUFFIX=".stacktrace";
	/** The service registers at each create; a second handler would write each crash twice. */
	private static boolean handlerSet;

	public static void register(Context context, final String url){
		final File dir=context.getFilesDir();
		final Thread.UncaughtExceptionHandler previous=Thread.getDefaultUncaughtExceptionHandler();
		if(!handlerSet)Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread thread, Throwable e) {
				try(PrintStream out=new PrintStream(new FileOutputStream(new File(dir, System.currentTimeMillis()+SUFFIX)))){
					e.printStackTrace(out);
				}catch(IOException ignored){
				}
				if(previous!=null)previous.uncaughtException(thread, e);
			}
		});
		handlerSet=true;
		new Thread() {
			public void run() {
				File[] traces=dir.listFiles((d, name) -> name.endsWith(SUFFIX));
				if(traces==null)return;
				for(File trace:traces){
					try{
						HttpURLConnection connection=(HttpURLConnection)new URL(url).openConnection();
						connection.setRequestMethod("POST");
						connection.setDoOutput(true);
						connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
						try(OutputStream out=connection.getOutputStream()){
							out.write(Files.readAllBytes(trace.toPath()));
						}
						if(connection.getResponseCode()/100==2)trace.delete();
						connection.disconnect();
					}catch(IOException e){
						return;
					}
				}
			}
		}.start();
	}
}
