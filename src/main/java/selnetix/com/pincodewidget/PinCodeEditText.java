/*
 * Digit-only text field capped at four characters that draws one rounded box per digit instead of
 * the usual background. Construction fills default colours and widths from resources, overrides
 * them from the pin_style XML attributes, then sets up input handling. A text watcher hands the
 * text to the registered PinCodeCallback whenever it reaches four characters. onDraw lays the
 * boxes out across the width and colours each one from the focus state and from whether it is the
 * box for the next digit. Long press, selection, the cursor and the copy/paste action mode are
 * turned off.
 */
package selnetix.com.pincodewidget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

public class PinCodeEditText extends AppCompatEditText {

    /**
     * PIN length, shared by the length filter, the completion check and the number of boxes drawn.
     */
    private static final int TOTAL_CHARACTERS = 4;
    private static final String DIGITS = "1234567890";

    /**
     * State sets indexed like blockColors, strokeColors and strokeWidths: 0 selected, 1 focused, 2
     * not focused.
     */
    private final int[][] states = new int[][]{
            new int[]{android.R.attr.state_selected},
            new int[]{android.R.attr.state_focused},
            new int[]{-android.R.attr.state_focused}
    };

    private int[] blockColors;
    private int[] strokeColors;
    private int[] strokeWidths;

    /**
     * Starts in dp and becomes pixels in initializeResources, e.g. density 2.0 turns 16 into 32
     * px.
     */
    private float space = 16; //16 dp by default, space between the blocks
    private ColorStateList colorStatesBlocks;
    private ColorStateList colorStatesStrokes;
    private Paint rectanglePaint;
    private Paint linePaint;
    private PinCodeCallback callback;

    public PinCodeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public PinCodeEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * initializeResources must come first, because initAttributes reads and overwrites the arrays
     * it creates.
     */
    private void init(Context context, AttributeSet attrs) {
        initializeResources(context);
        initAttributes(context, attrs);
        setWidgetProperties();
    }

    private void setWidgetProperties() {
        setInputParams();
        setLength();
        // The single-argument setTextSize uses sp units.
        setTextSize(56);
        setTextWatcher();
        setListeners();
        // setLayoutDirection exists only from API 17, hence the guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            setLayoutDirection(LAYOUT_DIRECTION_LTR);
        }
        // Resource id 0 clears the background, so only the boxes from onDraw are visible.
        removeEditTextDefaultBackgroundTheme();
        setListeners();
    }

    private void setTextWatcher() {
        addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Runs after every edit, deletions included, so deleting and retyping the last digit
            // reports the PIN again.
            public void afterTextChanged(Editable s) {
                checkIfPinEntered(s.toString());
            }
        });
    }

    private void checkIfPinEntered(String str) {
        // The length filter caps the text at four, so equality means the PIN is full; with no
        // callback set nothing happens.
        if (str.length() == TOTAL_CHARACTERS && callback != null) { //If User has entered pin completely
            callback.onPinCodeCompleted(str);
        }
    }

    private void setListeners() {
        disableListener();
        disableCopyPaste();
    }

    private void setInputParams() {
        setInputType(InputType.TYPE_CLASS_NUMBER);
        // The key listener rejects characters outside DIGITS; the input type alone only picks the
        // keyboard.
        setKeyListener(DigitsKeyListener.getInstance(DIGITS));
    }

    private void setLength() {
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(TOTAL_CHARACTERS)});
    }

    private void initializeResources(Context context) {
        float multi = context.getResources().getDisplayMetrics().density;
        // Copies of the text paint, so box colours and stroke settings leave the paint used for
        // digits unchanged.
        rectanglePaint = new Paint(getPaint());
        rectanglePaint.setStrokeWidth(0f);
        linePaint = new Paint(getPaint());
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(5f);

        blockColors = new int[]{
                context.getResources().getColor(R.color.default_pin_selected_block_color),
                context.getResources().getColor(R.color.default_pin_focused_color),
                context.getResources().getColor(R.color.default_pin_unfocused_color)
        };

        strokeColors = new int[]{
                context.getResources().getColor(R.color.default_pin_edit_text_stroke_color),
                context.getResources().getColor(R.color.default_pin_edit_text_stroke_color),
                context.getResources().getColor(R.color.default_pin_edit_text_stroke_color)
        };

        // Raw pixel values, not scaled by density as space is.
        strokeWidths = new int[]{5, 4, 4};
        space = multi * space; // convert to pixels
        colorStatesBlocks = new ColorStateList(states, blockColors);
        colorStatesStrokes = new ColorStateList(states, strokeColors);

    }

    private void removeEditTextDefaultBackgroundTheme() {
        setBackgroundResource(0);
    }

    private void disableListener() {
        setLongClickable(false);
        setTextIsSelectable(false);
        setFreezesText(false);
        // The cursor is hidden because the highlighted box already marks where the next digit
        // goes.
        setCursorVisible(false);
    }

    private void disableCopyPaste() {
        // Goes through super because this class's own override throws; returning false from
        // onCreateActionMode stops the selection menu from opening.
        super.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            public void onDestroyActionMode(ActionMode mode) {
            }

            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }
        });
    }

    private TypedArray getTypedArray(Context context, AttributeSet attributeSet, int[] attr) {
        // With defStyleAttr and defStyleRes both 0, values come only from the XML attributes and
        // the theme.
        return context.obtainStyledAttributes(attributeSet, attr, 0, 0);
    }

    private void initAttributes(Context context, AttributeSet attributeSet) {
        TypedArray attr = getTypedArray(context, attributeSet, R.styleable.pin_style);

        if (attr == null) {
            return;
        }

        try {
            blockColors[0] = attr.getColor(R.styleable.pin_style_selected_block_color, blockColors[0]);
            blockColors[1] = attr.getColor(R.styleable.pin_style_focused_block_color, blockColors[1]);
            blockColors[2] = attr.getColor(R.styleable.pin_style_unfocused_block_color, blockColors[2]);

            strokeColors[0] = attr.getColor(R.styleable.pin_style_selected_stroke_color, strokeColors[0]);
            strokeColors[1] = attr.getColor(R.styleable.pin_style_focused_stroke_color, strokeColors[1]);
            strokeColors[2] = attr.getColor(R.styleable.pin_style_unfocused_stroke_color, strokeColors[2]);

            // Sizes are converted to whole pixels; an absent attribute keeps the resource default.
            strokeWidths[0] = attr.getDimensionPixelSize(R.styleable.pin_style_selected_block_stroke_width, strokeWidths[0]);
            strokeWidths[1] = attr.getDimensionPixelSize(R.styleable.pin_style_focused_stroke_width, strokeWidths[1]);
            strokeWidths[2] = attr.getDimensionPixelSize(R.styleable.pin_style_unfocused_stroke_width, strokeWidths[2]);
        } finally {
            // Recycling in finally releases the array even if a lookup throws.
            attr.recycle();
        }

    }

    @Override
    public void setCustomSelectionActionModeCallback(ActionMode.Callback actionModeCallback) {
        // Blocks replacing the callback that disables copy/paste.
        throw new RuntimeException("setCustomSelectionActionModeCallback() not supported.");
    }

    public CharSequence getAccessibilityClassName() {
        // Accessibility services see the view as a plain TextView.
        return TextView.class.getName();
    }

    //Draw lines and the text
    @Override
    protected void onDraw(Canvas canvas) {
        // Worked example: width 1000, no padding, density 2 gives space 32, box size (1000 - 96) /
        // 4 = 226, shrunk to 180.8.
        int availableWidth = getWidth() - getPaddingRight() - getPaddingLeft();
        float mCharSize;

        if (space < 0) {
            mCharSize = (availableWidth / (TOTAL_CHARACTERS * 2 - 1));
        } else {
            mCharSize = (availableWidth - (space * (TOTAL_CHARACTERS - 1))) / TOTAL_CHARACTERS;
        }

        // Keeps 80 % of the computed size.
        mCharSize = (mCharSize / 100) * 80;

        // Integer division offsets the first box, e.g. 1000 / 12 = 83 px from the left padding.
        int startX = getPaddingLeft() + getWidth() / 12;
        Editable text = getText();
        int textLength = text.length();

        // Widths are measured only for the characters already entered.
        float[] textWidths = new float[textLength];
        getPaint().getTextWidths(getText(), 0, textLength, textWidths);
        getPaint().setColor(getCurrentTextColor());
        for (int i = 0; i < TOTAL_CHARACTERS; i++) {
            // The box at index textLength receives the next digit; once four digits are entered no
            // box matches.
            updateColorForLines(i == textLength);
            // Each box runs from y = 2 down to the height divided by 1.05.
            RectF rectF = new RectF(startX, 2, startX + mCharSize, (float) (getHeight() / 1.05));
            // Fill first, then outline, so the stroke stays on top.
            canvas.drawRoundRect(rectF, 16, 16, rectanglePaint);
            canvas.drawRoundRect(rectF, 16, 16, linePaint);

            // Only boxes that already hold a digit get text, drawn with its baseline at the height
            // divided by 1.4.
            if (getText().length() > i) {
                float middle = startX + mCharSize / 2;
                canvas.drawText(text, i, i + 1, middle - textWidths[0] / 2, (float) (getHeight() / 1.4), getPaint());
            }
            if (space < 0) {
                startX += (int) (mCharSize * 2);
            } else {
                // The cast drops the fraction, e.g. 180.8 + 32 gives a step of 212, so the boxes
                // start at 83, 295, 507 and 719.
                startX += (int) (mCharSize + space);
            }
        }
    }

    private int getBlockColorForState(int... states) {
        // Gray is the fallback when no state set matches the query.
        return colorStatesBlocks.getColorForState(states, Color.GRAY);
    }

    private int getStrokeColorForState(int... states) {
        return colorStatesStrokes.getColorForState(states, Color.BLACK);
    }

    /**
     * While focused, every box uses the focused colours and strokeWidths[1], and the next-digit
     * box switches to the selected values; while unfocused, every box uses index 2 and none is
     * highlighted.
     */
    private void updateColorForLines(boolean next) {
        if (isFocused()) {
            rectanglePaint.setColor(getBlockColorForState(android.R.attr.state_focused));
            linePaint.setColor(getStrokeColorForState(android.R.attr.state_focused));
            linePaint.setStrokeWidth(strokeWidths[1]);
            if (next) {
                rectanglePaint.setColor(getBlockColorForState(android.R.attr.state_selected));
                linePaint.setColor(getStrokeColorForState(android.R.attr.state_selected));
                linePaint.setStrokeWidth(strokeWidths[0]);
            }
        } else {
            // Both the block and the stroke colour are looked up with the unfocused state.
            rectanglePaint.setColor(getBlockColorForState(-android.R.attr.state_focused));
            linePaint.setColor(getStrokeColorForState(-android.R.attr.state_focused));
            linePaint.setStrokeWidth(strokeWidths[2]);
        }
    }


    /**
     * Replaces any earlier callback; passing null stops the notifications.
     */
    public void setPinCompletionCallback(PinCodeCallback callback) {
        this.callback = callback;
    }

}
