package de.sytetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.GridView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void startsWithTabsTitleAndGrid() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    TabLayout tabs = activity.findViewById(R.id.category_tabs);
    assertEquals(3, tabs.getTabCount());
    TextView title = activity.findViewById(R.id.toolbar_title);
    assertEquals("Sytetia", title.getText().toString());
    GridView grid = activity.findViewById(R.id.category_items);
    assertNotNull(grid.getAdapter());
  }
}
