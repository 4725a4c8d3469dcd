/*
 * The checkbox starts from the static WebMenu.debug_mode and writes every change straight back to
 * it. Menus built afterwards therefore see the new value.
 */
package cat.greensmartnet;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import cat.greensmartnet.webservice.WebMenu;

/** Switches the menu's debug mode, which shows the entries meant for debugging. */
public class SettingsActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);

		CheckBox debug = (CheckBox) findViewById(R.id.debugMode);
		debug.setChecked(WebMenu.debug_mode);
		debug.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				WebMenu.debug_mode = checked;
			}
		});
	}
}
