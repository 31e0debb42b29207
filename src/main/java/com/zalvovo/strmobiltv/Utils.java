/*
 * Static helpers used across the app: they parse server timestamps, format durations and progress,
 * apply a chosen locale, build the app's popup dialog and read a stream into bytes. The two
 * SetLanguage methods read the shared language and country fields. The date formatters are shared
 * static instances.
 */
package com.zalvovo.strmobiltv;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Utils {
    /**
     * Read by SetLanguage and SetLanguageContext. A null language leaves the locale unchanged, and
     * a null country gives a language-only locale.
     */
    public static String language, country;
    /**
     * Locale.getDefault() is read once, when the class loads, so a later SetLanguage call does not
     * change the locale of these two formatters.
     */
    public static SimpleDateFormat HHmmFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    public static SimpleDateFormat EEEEFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
    static SimpleDateFormat serverSimpleDateFormat;

    public static Date ParseServerDate(String format) {
        // Built on first use. Timestamps are read as Europe/Budapest local time, so the resulting
        // instant does not depend on the device's time zone.
        if (serverSimpleDateFormat == null) {
            serverSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            serverSimpleDateFormat.setTimeZone(TimeZone.getTimeZone("Europe/Budapest"));
        }
        // If parsing fails, the current time is returned instead, so callers get a Date rather
        // than null.
        Date date = new Date();
        try {
            date = serverSimpleDateFormat.parse(format);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    public static String SecondsFormat(int seconds) {
        // Minutes are not wrapped into hours; for example, 3725 seconds gives 62 and 5, so
        // "62:05".
        int sec = seconds % 60, min = seconds / 60;
        return String.format("%02d:%02d", min, sec);
    }

    public static int CalcProgressBar(Date start, Date end) {
        // Elapsed share of the span from start to end, measured from now. For example, start 0,
        // end 3600000 ms and now 900000 ms give 25. The result goes below 0 before start and above
        // 100 after end.
        double current = new Date().getTime() - start.getTime();
        double sum = end.getTime() - start.getTime();
        return (int) ((current / sum) * 100);
    }

    /**
     * Sets both the JVM default locale and the activity's resource configuration, so resource
     * lookups made afterwards use the chosen language.
     */
    public static void SetLanguage(Activity activity) {
        if (language == null)
            return;
        Locale locale;
        if (country == null)
            locale = new Locale(language);
        else
            locale = new Locale(language, country);

        Locale.setDefault(locale);
        Configuration config = activity.getResources().getConfiguration();
        config.setLocale(locale);
        activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());
    }

    /**
     * Same steps as SetLanguage, but takes any Context.
     */
    public static void SetLanguageContext(Context context) {
        if (language == null)
            return;
        Locale locale;
        if (country == null)
            locale = new Locale(language);
        else
            locale = new Locale(language, country);

        Locale.setDefault(locale);
        Configuration config = context.getResources().getConfiguration();
        config.setLocale(locale);
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }

    /**
     * Inflates dialog_popup with the given title and text. With a listener, the left and right
     * buttons are shown, the middle one is hidden, and the right one runs the listener. Without a
     * listener, only the middle button is shown. The caller has to show the returned dialog.
     */
    public static AlertDialog CreateAlertDialog(final Activity activity, String title, String content, final View.OnClickListener clickListener) {
        LayoutInflater inflater = activity.getLayoutInflater();

        View view = inflater.inflate(R.layout.dialog_popup, null);
        ((TextView) view.findViewById(R.id.tvTitle)).setText(title);
        ((TextView) view.findViewById(R.id.tvContent)).setText(content);
        Button btnLeft = view.findViewById(R.id.btnLeft);
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AlertDialog) v.getTag()).dismiss();
            }
        });
        Button btnMiddle = view.findViewById(R.id.btnMiddle);
        btnMiddle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AlertDialog) v.getTag()).dismiss();
            }
        });
        Button btnRight = view.findViewById(R.id.btnRight);
        if (clickListener != null) {
            btnMiddle.setVisibility(View.GONE);
            btnRight.setOnClickListener(clickListener);
        } else {
            btnLeft.setVisibility(View.GONE);
            btnRight.setVisibility(View.GONE);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);
        AlertDialog dialog = builder.create();

        // The tags are set only after create(). The dismiss handlers and a caller's listener get
        // the dialog from v.getTag().
        btnLeft.setTag(dialog);
        btnMiddle.setTag(dialog);
        btnRight.setTag(dialog);

        return dialog;

    }

    /**
     * Reads until end of stream in 16384-byte chunks. Any exception ends the loop and returns
     * whatever bytes were gathered, possibly none. Closing the stream is left to the caller.
     */
    public static byte[] InputStreamToByteArray(InputStream inputStream) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        int read;
        try {
            while ((read = inputStream.read(buffer, 0, buffer.length)) != -1)
                baos.write(buffer, 0, read);
        } catch (Exception ignored) {
        }
        return baos.toByteArray();
    }
}
