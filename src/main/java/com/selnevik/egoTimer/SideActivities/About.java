package com.selnevik.egoTimer.SideActivities;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimerPlus.R;

import app.ui.HeaderStyler;
import app.util.AppSettings;

import java.util.Calendar;

public class About extends Activity {


    int year;
    Calendar c;
    private String copyrightText;

    TextView aboutView;

    AppController appController;


    String iconsCredit = "Icons provided by http://glyphish.com under the CC Attribution 4.0 License.";

    public About() {
        c = Calendar.getInstance();
        year = c.get(Calendar.YEAR);
        copyrightText = "\n\n" + Html.fromHtml("\u00a9") + " isoTimer " + Integer.toString(year) + "  \n\n\n\n";

    }

    /**
     * Despite its name, this only sets the header title through HeaderStyler.
     */
    public void showAboutDialog() {
        HeaderStyler.setupTitle(this, getString(R.string.About), null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {



        super.onCreate(savedInstanceState);

        AppSettings settings = new AppSettings(this);
        appController = new AppController(this);

        setRequestedOrientation(settings.getOrientationCode());
        setContentView(R.layout.about);

        showAboutDialog();



        aboutView = (TextView) findViewById(R.id.txtAbout);

        StringBuffer sb = new StringBuffer();
        sb.append(copyrightText);

        sb.append("\n\n\n\n");
        sb.append("This software includes work licenced under the Apache License: http://www.apache.org/licenses/\n\n");
        sb.append("\n\n");
        sb.append(iconsCredit);
        sb.append("\n\n\n\n\n\n");

        aboutView.setText(sb.toString());



    }

}
