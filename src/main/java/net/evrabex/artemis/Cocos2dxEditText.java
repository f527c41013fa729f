package net.evrabex.artemis;

import android.content.Context;
import android.widget.EditText;

// the text field that the GL view keeps for the engine's text input
public class Cocos2dxEditText extends EditText {

	public Cocos2dxEditText(final Context context) {
		super(context);
	}
}
