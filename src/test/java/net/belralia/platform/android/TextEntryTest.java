/*
 * Tests the text-entry form that the form page opens. Fields are read by view id while the form is
 * on top, and the test types into them and presses the form's buttons through device actions. It
 * then checks the refusal toasts, the line the server prints for a submission, and which page is
 * shown afterwards. A contacts test picks entries into the phone and email fields, and a last test
 * builds the form straight from an intent to check the input types.
 */
package net.belralia.platform.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.widget.TextView;

import net.belralia.client.DateTimeUtilities;
import net.belralia.shared.BiNuException;
import net.belralia.stubs.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 9 and 10: the text-entry form, and the contact picker that fills its fields. */
public class TextEntryTest extends AppTestBase {

	/** Opens the links page, then the form page; returns the form. */
	private TextEntryActivity openForm() throws Exception {
		open("5", "form");
		return form();
	}

	/** The form, once the app has put it on screen (at most 10 s). */
	private TextEntryActivity form() {
		// 200 steps of 50 ms, about 10 s; the cast fails if the form never comes to the top.
		for (int i = 0; i < 200 && !(device.top() instanceof TextEntryActivity); i++) {
			device.pass(50);
		}
		return (TextEntryActivity) device.top();
	}

	private EditText field(int i) {
		// Each entry field has the view id 200 plus its index; a label has 100 plus its index, so
		// 102 is the third field's label.
		return device.top().findViewById(200 + i);
	}

	private static int brightness(int rgb) {
		// The mean of the red, green and blue channels, from 0 to 255; alpha is ignored.
		return ((rgb >> 16 & 0xFF) + (rgb >> 8 & 0xFF) + (rgb & 0xFF)) / 3;
	}

	@Test
	public void formValidatesSendsConvertedValuesAndCancels() throws Exception {
		TextEntryActivity form = openForm();
		assertEquals("Ann", field(0).getText().toString());
		assertEquals("Birthday (dd/MM/yyyy)", ((TextView) form.findViewById(102)).getText().toString());
		assertEquals("31/01/2000", field(2).getText().toString());
		assertThrows("a day of 0 is no date", BiNuException.class, () -> DateTimeUtilities.dateFromString("2000-03-00"));
		assertTrue(field(1).getTransformationMethod() instanceof PasswordTransformationMethod);

		// With field 0 emptied, OK is refused with a toast and the form stays on top.
		device.act("type 0");
		device.act("press ok");
		assertEquals("Name is required", ShadowToast.getTextOfLatestToast());
		assertEquals(form, device.top());

		int at = server.mark();
		device.act("type 0 Zoe");
		// the typed text reads against the screen's background behind the form
		EditText name = field(0);
		int[] at0 = new int[2];
		name.getLocationInWindow(at0);
		Bitmap screen = device.screen();
		// The background is sampled 4 pixels inside the field's right edge at half its height, to
		// the right of where the short typed text ends.
		int back = brightness(screen.getPixel(at0[0] + name.getWidth() - 4, at0[1] + name.getHeight() / 2));
		int textWidth = (int) name.getPaint().measureText("Zoe");
		// The crop covers the middle third of the text's width, starting after the left padding,
		// over the middle half of the field's height, so it lies inside the letters.
		Bitmap text = Bitmap.createBitmap(screen, at0[0] + name.getPaddingLeft() + textWidth / 3, at0[1]
				+ name.getHeight() / 4, textWidth / 3, name.getHeight() / 2);
		// Some pixel must differ from the background by more than 100 in brightness.
		assertNotNull("the typed text shows", find(text, c -> Math.abs(brightness(c) - back) > 100));
		device.act("type 1 secret");
		// a day of 0 is no date
		device.act("type 2 00/01/2000");
		device.act("press ok");
		// The refusal toast shows the date format's example after "Invalid".
		assertEquals("Invalid (" + DateTimeUtilities.getExampleDate() + ")", ShadowToast.getTextOfLatestToast());
		assertEquals(form, device.top());
		device.act("type 2 31/01/2000");
		device.act("press ok");
		String sent = server.waitFor(device, at, "text-entry ");
		// Each field is sent as its label, a number in brackets and its value; the date typed as
		// 31/01/2000 arrives as 2000-01-31.
		assertTrue(sent, sent.endsWith(" submitted=1 Name=[0]Zoe Password=[0]secret Birthday=[6]2000-01-31 Alarm=[7]"
				+ " Phone=[3] Email=[4]"));
		shown(at, "answer to form");

		at = server.mark();
		// Back from the answer shows the form page again; the form's own back button then sends
		// submitted=0 and leads to the links page.
		device.key("back");
		shown(at, "form");
		form();
		device.act("press back");
		server.waitFor(device, at, "text-entry ", " submitted=0 ");
		shown(at, "links");
	}

	@Test
	public void contactsFillPhoneAndEmailFields() throws Exception {
		openForm();
		device.act("type 4");
		device.act("press contacts");
		// Picking the first contact puts its number, with its spaces, into the phone field.
		device.act("pick 1");
		assertEquals("0400 111 222", field(4).getText().toString());

		device.act("type 5");
		device.act("press contacts");
		device.act("pick 2");
		// The second contact has three entries to choose from, so a list opens; the entry at
		// position 1 fills the email field.
		ContactInfoListActivity list = (ContactInfoListActivity) device.top();
		assertEquals(3, list.getListAdapter().getCount());
		device.act("tap-item 1");
		assertEquals("bob@work.example", field(5).getText().toString());
	}

	@Test
	public void numberFieldsKeepTheirNumberInputTypes() {
		// The extras name the field count, then one type per field under the type key with the
		// index appended.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TextEntryActivity.class)
				.putExtra(TextEntryActivity.ENTRY_COUNT, 2).putExtra(TextEntryActivity.ENTRY_FIELD_TYPE + 0, 1)
				.putExtra(TextEntryActivity.ENTRY_FIELD_TYPE + 1, 2);
		TextEntryActivity form = Robolectric.buildActivity(TextEntryActivity.class, intent).setup().get();
		// Field type 1 gets a signed number input, and type 2 also allows a decimal point.
		int signed = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
		assertEquals(signed, ((EditText) form.findViewById(200)).getInputType());
		assertEquals(signed | InputType.TYPE_NUMBER_FLAG_DECIMAL, ((EditText) form.findViewById(201)).getInputType());
	}
}
