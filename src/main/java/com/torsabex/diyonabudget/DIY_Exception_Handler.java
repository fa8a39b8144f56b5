/*
 * Catches uncaught exceptions on any thread once deployed and, in place of the normal crash,
 * starts the given report activity. The intent carries the full stack trace, the exception's
 * messages, the class, file, method and message of the top frame of its direct cause or of the
 * exception itself, the current screen name and the line number. The process is then killed.
 */
package com.torsabex.diyonabudget;

import android.content.Context;
import android.content.Intent;

import com.torsabex.diyonabudget.Controller.Utils.Constants;

import java.io.PrintWriter;
import java.io.StringWriter;

public class DIY_Exception_Handler implements Thread.UncaughtExceptionHandler
{
    private final Context myContext;
    Class<?> intentClass;

    public DIY_Exception_Handler(Context context, Class<?> cls)
    {
        myContext = context;
        this.intentClass=cls;
    }

    public static void deploy(Context context, Class<?> cls)
    {
        // Installs the handler for all threads only under the "php" DEV_MODE setting; otherwise
        // the default handler stays in place.
        if(Constants.DEV_MODE=="php") {
            Thread.setDefaultUncaughtExceptionHandler (new DIY_Exception_Handler (context,cls));
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception)
    {
        StringWriter stackTrace = new StringWriter();
        exception.printStackTrace(new PrintWriter(stackTrace));

        String log = exception.getLocalizedMessage()+"__\n"+exception.getMessage();

        // Exceptions thrown directly have no cause; report their own location then
        Throwable cause = exception.getCause() != null ? exception.getCause() : exception;

        // Frame 0 is where the chosen throwable was thrown.
        String className=cause.getStackTrace()[0].getClassName();
        String fileName=cause.getStackTrace()[0].getFileName();
        String methodName=cause.getStackTrace()[0].getMethodName();
        String causeMessage=cause.getLocalizedMessage();
        String currentActivity= Constants.CURRENT_ACTIVITY;
        String lineText="line "+cause.getStackTrace()[0].getLineNumber();

        System.err.println(stackTrace);
        Intent intent = new Intent(myContext, intentClass);
        intent.putExtra("stackTrace",stackTrace.toString());
        intent.putExtra("log",log);
        // The fields are joined with "---" separators into the "cl" extra, and the line goes
        // separately as "l".
        String location=className+" --- "+fileName+" --- "+methodName+"---"+causeMessage+"---"+currentActivity;
        intent.putExtra("cl",location);
        intent.putExtra("l",lineText);
        myContext.startActivity(intent);
        // the crashed process ends, so the report screen starts in a new one
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
