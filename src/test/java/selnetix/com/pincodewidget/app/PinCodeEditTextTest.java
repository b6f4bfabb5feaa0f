/*
 * Robolectric tests that build the PIN field in a live activity, feed it key events and render it
 * with native graphics, then read single pixels to check colours, stroke widths and digits.
 * field() resolves attribute names and attaches the view so it can take focus and keys. draw()
 * lays the view out at a fixed 400 by 120 px, and the box helpers turn a box index into pixel
 * positions in that geometry. setUp runs before each test, so every field is built from a fresh,
 * themed activity.
 */
package selnetix.com.pincodewidget.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import selnetix.com.pincodewidget.PinCodeEditText;
import selnetix.com.pincodewidget.R;

/** Each test runs one job of the field as an app meets it; the app lives outside the library's package. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PinCodeEditTextTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The theme is set before any test builds a field, so each view created from this
        // activity's context sees it.
        activity.setTheme(R.style.Theme_AppCompat_Light);
    }

    /** The field as a layout gives it, with pairs of app: attribute names and values. */
    private PinCodeEditText field(String... attributes) {
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        // Attributes come in name/value pairs, so an odd count makes attributes[i + 1] read past
        // the end and throw.
        for (int i = 0; i < attributes.length; i += 2) {
            // Looks the bare attribute name up as an attr resource in the app's package, the way a
            // layout's app: prefix resolves.
            int id = activity.getResources().getIdentifier(attributes[i], "attr", activity.getPackageName());
            builder.addAttribute(id, attributes[i + 1]);
        }
        PinCodeEditText pin = new PinCodeEditText(activity, builder.build());
        // Attaching the view to the window lets requestFocus() succeed and key events reach it.
        activity.setContentView(pin);
        return pin;
    }

    private static void type(View view, int... keyCodes) {
        for (int keyCode : keyCodes) {
            // A full press is a down then an up event, one pair per key code, in the order given.
            view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        }
    }

    private static Bitmap draw(View view) {
        // Exact measure specs pin the size to 400 by 120 px, so the pixel offsets in the helpers
        // below stay valid.
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 120);
        Bitmap bitmap = Bitmap.createBitmap(400, 120, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Boxes start at the 4 px padding plus a twelfth of the 400 px width and lie 84 px apart. */
    private static int left(int box) {
        // Box 0 starts at x = 37 and box 3 at 37 + 252 = 289.
        return 37 + 84 * box;
    }

    /** A point in the box above where a digit is drawn. */
    private static int fill(Bitmap bitmap, int box) {
        // y = 10 lies above the glyph area that hasDigit scans, so this pixel shows only the box
        // fill.
        return bitmap.getPixel(left(box) + 34, 10);
    }

    /** A point {@code inside} px in from the middle of the box's left edge, where the stroke is centred. */
    private static int stroke(Bitmap bitmap, int box, int inside) {
        // y = 60 is the vertical middle of the 120 px view. With inside = 0 the pixel sits on the
        // edge line itself.
        return bitmap.getPixel(left(box) + inside, 60);
    }

    private static boolean hasDigit(Bitmap bitmap, int box) {
        int fill = fill(bitmap, box);
        // Scans a 50 by 50 px square in the box and reports a digit as soon as any pixel differs
        // from the box's fill sample. A box showing only its fill returns false.
        for (int x = left(box) + 10; x < left(box) + 60; x++) {
            for (int y = 40; y < 90; y++) {
                if (bitmap.getPixel(x, y) != fill) {
                    return true;
                }
            }
        }
        return false;
    }

    private int color(int id) {
        return activity.getResources().getColor(id);
    }

    @Test
    public void placedFieldsDrawTheLibraryDefaultColours() {
        PinCodeEditText fromXml = field();
        Bitmap bitmap = draw(fromXml);
        assertEquals(color(R.color.default_pin_unfocused_color), fill(bitmap, 0));
        assertEquals(color(R.color.default_pin_edit_text_stroke_color), stroke(bitmap, 0, 0));

        // After focus the first empty box takes the selected colour, and the next box takes the
        // focused one.
        assertTrue(fromXml.requestFocus());
        bitmap = draw(fromXml);
        assertEquals(color(R.color.default_pin_selected_block_color), fill(bitmap, 0));
        assertEquals(color(R.color.default_pin_focused_color), fill(bitmap, 1));

        // Built from code with no attribute set and style 0, the field still falls back to the
        // library defaults.
        PinCodeEditText fromCode = new PinCodeEditText(activity, null, 0);
        assertEquals(color(R.color.default_pin_unfocused_color), fill(draw(fromCode), 0));
    }

    @Test
    public void styleAttributesReplaceOnlyTheDefaultsTheySet() {
        Bitmap bitmap = draw(field("unfocused_block_color", "#00ff00", "unfocused_stroke_width", "10px"));
        assertEquals(Color.GREEN, fill(bitmap, 0));
        // A 10 px stroke centred on the edge reaches 5 px inside, so the pixel 4 px in still shows
        // the default stroke colour.
        assertEquals(color(R.color.default_pin_edit_text_stroke_color), stroke(bitmap, 0, 4));
    }

    @Test
    public void takesDigitsOnlyAndKeepsFour() {
        PinCodeEditText pin = field();
        // KEYCODE_A is dropped as a non-digit, and 9 is dropped because four digits are already
        // held.
        type(pin, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3,
                KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_9);
        assertEquals("1230", pin.getText().toString());
    }

    @Test
    public void callbackGetsTheFourDigitsEachTimeTheFourthIsEntered() {
        PinCodeEditText pin = field();
        type(pin, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4);

        List<String> codes = new ArrayList<>();
        // The callback is registered after the first four digits, so that first completion is not
        // recorded.
        pin.setPinCompletionCallback(code -> codes.add(code));
        type(pin, KeyEvent.KEYCODE_DEL);
        // Removing a digit does not fire the callback.
        assertTrue(codes.isEmpty());
        type(pin, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_5);
        assertEquals(List.of("1239", "1235"), codes);
    }

    @Test
    public void drawsEachDigitInItsBoxAndTheStateColours() {
        PinCodeEditText pin = field("selected_block_color", "#ff0000", "focused_block_color", "#00ff00",
                "unfocused_block_color", "#0000ff", "selected_stroke_color", "#ffff00",
                "focused_stroke_color", "#00ffff", "unfocused_stroke_color", "#ff00ff",
                "selected_block_stroke_width", "10dp");
        // The field draws its own boxes and sets no background.
        assertNull(pin.getBackground());
        Bitmap bitmap = draw(pin);
        assertEquals(Color.BLUE, fill(bitmap, 3));
        assertEquals(Color.MAGENTA, stroke(bitmap, 3, 0));

        pin.requestFocus();
        type(pin, KeyEvent.KEYCODE_1);
        bitmap = draw(pin);
        assertEquals(Color.GREEN, fill(bitmap, 0));
        assertEquals(Color.CYAN, stroke(bitmap, 0, 0));
        assertTrue(hasDigit(bitmap, 0));
        // The next box is selected: its own colours and the wider stroke.
        assertEquals(Color.RED, fill(bitmap, 1));
        assertEquals(Color.YELLOW, stroke(bitmap, 1, 4));
        assertFalse(hasDigit(bitmap, 1));
        // At 4 px in, box 2 shows its focused fill rather than its stroke, so its stroke is
        // narrower than the selected box's.
        assertEquals(Color.GREEN, stroke(bitmap, 2, 4));
    }

    @Test
    public void copyAndPasteAreOff() {
        PinCodeEditText pin = field();
        assertFalse(pin.isLongClickable());
        assertFalse(pin.isCursorVisible());
        // The action-mode callback refuses to create a mode, so no copy or paste menu appears. It
        // accepts null arguments.
        assertFalse(pin.getCustomSelectionActionModeCallback().onCreateActionMode(null, null));
        // Replacing that callback is refused with an exception.
        assertThrows(RuntimeException.class, () -> pin.setCustomSelectionActionModeCallback(null));
    }

    @Test
    public void reportsItselfAsATextViewToAccessibility() {
        assertEquals("android.widget.TextView", field().getAccessibilityClassName());
    }
}
