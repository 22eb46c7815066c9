/*
 * Shows a toolbar titled in a custom font above a text view filled from intent extras. The default
 * title gets a shrunk, raised last character. An extra HTML body replaces the text with clickable
 * links, and an extra title string replaces the styled title. Up navigation behaves like back.
 */
package de.sytetia.app;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class ImpressumActivity extends AppCompatActivity {

  /**
   * Key for an HTML string that is parsed with Html.fromHtml into the content view;
   * IMPRESSUM_TITLE keys a plain string that replaces the toolbar title.
   */
  public static final String IMPRESSUM_CONTENT = "impressum_content";
  public static final String IMPRESSUM_TITLE = "impressum_title";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_impressum);

    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayShowTitleEnabled(false);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setDisplayShowHomeEnabled(true);

    TextView title = toolbar.findViewById(R.id.toolbar_title);

    TextView content = findViewById(R.id.text_impressum);

    Typeface jafFont = Typeface.createFromAsset(getAssets(), "JAF-DT-Bold.otf");
    title.setTypeface(jafFont);

    // The span range is taken from the toolbar title view's current text
    CharSequence sytetiaText = getText(R.string.title_activity_main);
    SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(sytetiaText);
    // Both spans cover only the last character: with a title view holding 7 characters the range
    // is 6 to 7, so that character is drawn at half size and raised.
    spannableStringBuilder.setSpan(new RelativeSizeSpan(0.5f), title.length() - 1, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    spannableStringBuilder.setSpan(new SuperscriptSpan(), title.length() - 1, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    title.setText(spannableStringBuilder);

    if (getIntent().hasExtra(IMPRESSUM_CONTENT)) {
      content.setText(Html.fromHtml(getIntent().getStringExtra(IMPRESSUM_CONTENT)));
      // LinkMovementMethod makes the links produced from the HTML clickable; without it they
      // render but do not react to taps.
      content.setMovementMethod(new LinkMovementMethod());
    }

    if (getIntent().hasExtra(IMPRESSUM_TITLE)) {
      // This runs after the spans are applied and replaces the whole styled text with a plain
      // string, so a passed title carries no superscript.
      title.setText(getIntent().getStringExtra(IMPRESSUM_TITLE));
    }
  }

  @Override
  public boolean onSupportNavigateUp() {
    // The toolbar's up arrow is routed to back handling, so this screen simply closes.
    onBackPressed();
    return true;
  }

}
