package afzkl.development.colorpickerview.a;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Stands in for the colour picker dialog of afzkl's ColorPickerView library (not served), under the
 * names its callers use: a(...) makes the dialog, a(FragmentManager, String) shows it, a(a_3) sets
 * the listener. The user picks a colour from a row of swatches, a hue slider and (when asked for)
 * an alpha slider; "OK" reports it to the listener, and every dismissal reports the dialog id.
 */
public class a_2 extends DialogFragment {

	/** The listener: a(dialogId, color) on a chosen colour, a(dialogId) when the dialog goes away. */
	public interface a_3 {
		void a(int dialogId, int color);

		void a(int dialogId);
	}

	static final int[] SWATCHES = { Color.BLACK, Color.WHITE, Color.GRAY, Color.RED, 0xffff8800, Color.YELLOW,
			Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA };

	private a_3 listener;
	int color;
	View preview;
	SeekBar hueBar;
	SeekBar alphaBar;

	public static a_2 a(int dialogId, String title, String okText, int initialColor, boolean showAlphaSlider) {
		a_2 dialog = new a_2();
		Bundle args = new Bundle();
		args.putInt("id", dialogId);
		args.putString("title", title);
		args.putString("ok", okText);
		args.putInt("color", initialColor);
		args.putBoolean("alpha", showAlphaSlider);
		dialog.setArguments(args);
		return dialog;
	}

	public void a(FragmentManager manager, String tag) {
		show(manager, tag);
	}

	public void a(a_3 listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Bundle args = getArguments();
		color = args.getInt("color");
		LinearLayout content = new LinearLayout(getActivity());
		content.setOrientation(LinearLayout.VERTICAL);
		int size = (int) (40 * getResources().getDisplayMetrics().density);

		LinearLayout swatches = new LinearLayout(getActivity());
		for (final int swatch : SWATCHES) {
			View view = new View(getActivity());
			view.setBackgroundColor(swatch);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setColor((alphaBar.getProgress() << 24) | (swatch & 0xffffff));
				}
			});
			swatches.addView(view, new LinearLayout.LayoutParams(0, size, 1));
		}
		content.addView(swatches);

		hueBar = new SeekBar(getActivity());
		hueBar.setMax(360);
		content.addView(hueBar);
		alphaBar = new SeekBar(getActivity());
		alphaBar.setMax(255);
		alphaBar.setProgress(Color.alpha(color));
		alphaBar.setVisibility(args.getBoolean("alpha") ? View.VISIBLE : View.GONE);
		content.addView(alphaBar);
		preview = new View(getActivity());
		content.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, size));

		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		hueBar.setProgress(Math.round(hsv[0]));
		setColor(color);
		SeekBar.OnSeekBarChangeListener sliders = new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				if (!fromUser)
					return;
				// The hue slider always builds a colour at full saturation and value, so moving it
				// replaces a picked black, white or grey with a pure hue; the library's picker
				// also has a saturation and value panel, which this stub lacks.
				if (bar == hueBar)
					setColor(Color.HSVToColor(alphaBar.getProgress(), new float[] { progress, 1f, 1f }));
				else
					setColor((progress << 24) | (color & 0xffffff));
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
			}
		};
		hueBar.setOnSeekBarChangeListener(sliders);
		alphaBar.setOnSeekBarChangeListener(sliders);

		String ok = args.getString("ok");
		return new AlertDialog.Builder(getActivity()).setTitle(args.getString("title")).setView(content)
				.setPositiveButton(ok != null ? ok : getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (listener != null)
							listener.a(args.getInt("id"), color);
					}
				}).setNegativeButton(android.R.string.cancel, null).create();
	}

	void setColor(int newColor) {
		color = newColor;
		preview.setBackgroundColor(newColor);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (listener != null)
			listener.a(getArguments().getInt("id"));
	}
}
