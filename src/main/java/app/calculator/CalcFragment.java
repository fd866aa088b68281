/*
 * Keeps a running calculation in three fields: total, the pending operator and the text being
 * typed. A digit, point or delete press edits input; an operator or equals press folds input into
 * total through calculate. Operators apply left to right with no precedence, so 2 + 3 × 4 = gives
 * 20.
 */
package app.calculator;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.example.oldmanphone.R;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * One calculator page: digits, point, + - × ÷, =, clear and delete. The mode only decides how a
 * result is shown: "money" and "price" with two decimals, "number" as computed.
 */
public class CalcFragment extends Fragment implements View.OnClickListener {
    public static final int[] DIGIT_IDS = {R.id.calc_0, R.id.calc_1, R.id.calc_2, R.id.calc_3, R.id.calc_4,
            R.id.calc_5, R.id.calc_6, R.id.calc_7, R.id.calc_8, R.id.calc_9};
    public static final int[] OTHER_IDS = {R.id.calc_point, R.id.calc_add, R.id.calc_sub, R.id.calc_mul,
            R.id.calc_div, R.id.calc_equal, R.id.calc_clear, R.id.calc_del};
    public String mode = "number";
    public TextView display;
    // The left operand (or the last result), the pending operator (0 = none) and the number being typed
    public BigDecimal total = null;
    public char operator = 0;
    public String input = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_calc, container, false);
        display = (TextView) view.findViewById(R.id.calc_display);
        for (int id : DIGIT_IDS) view.findViewById(id).setOnClickListener(this);
        for (int id : OTHER_IDS) view.findViewById(id).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        for (int d = 0; d < DIGIT_IDS.length; d++) {
            if (id == DIGIT_IDS[d]) {
                // A lone "0" is replaced instead of extended, so 0 then 7 gives "7"; "0.5" is left
                // alone because it is not exactly "0".
                input = input.equals("0") ? String.valueOf(d) : input + d;
                display.setText(input);
                return;
            }
        }
        if (id == R.id.calc_point) {
            // A second point is ignored, and a point on empty input becomes "0.".
            if (input.indexOf('.') < 0) input = (input.length() == 0 ? "0" : input) + ".";
            display.setText(input);
        } else if (id == R.id.calc_del) {
            if (input.length() > 0) input = input.substring(0, input.length() - 1);
            display.setText(input.length() == 0 ? "0" : input);
        } else if (id == R.id.calc_clear) {
            total = null;
            operator = 0;
            input = "";
            display.setText("0");
        } else if (id == R.id.calc_equal) {
            // Equals with nothing typed keeps total as it is. Clearing operator afterwards means
            // digits typed next replace total instead of combining with it, while an operator
            // press continues from total.
            if (input.length() > 0) calculate();
            operator = 0;
        } else {
            // + - × ÷: work out what is pending, then remember the new operator
            if (input.length() > 0) {
                // After a division by zero the page is already cleared, so the new operator is not
                // stored.
                if (!calculate()) return;
            } else if (total == null) {
                total = BigDecimal.ZERO;
            }
            // The operator is the first character of the button label; calculate matches '+', '−'
            // and '×' and treats any other character as division.
            operator = ((TextView) v).getText().charAt(0);
            display.setText(format(total) + " " + operator);
        }
    }

    /**
     * Applies the pending operator to total and the typed number and shows the result. Returns
     * false after a division by zero, which clears the page.
     */
    public final boolean calculate() {
        BigDecimal value = new BigDecimal(input);
        input = "";
        if (total == null || operator == 0) {
            total = value;
        } else if (operator == '+') {
            total = total.add(value);
        } else if (operator == '−') {
            total = total.subtract(value);
        } else if (operator == '×') {
            total = total.multiply(value);
        } else if (value.signum() == 0) {
            total = null;
            operator = 0;
            display.setText("不能除以0");
            return false;
        } else {
            // Quotients keep ten decimals rounded half up, so 10 ÷ 3 gives 3.3333333333.
            total = total.divide(value, 10, RoundingMode.HALF_UP);
        }
        display.setText(format(total));
        return true;
    }

    public final String format(BigDecimal value) {
        if (mode.equals("money") || mode.equals("price"))
            return value.setScale(2, RoundingMode.HALF_UP).toPlainString();
        // Number mode drops trailing zeros but prints plainly, so 10 ÷ 4 shows 2.5 and 100 shows
        // 100 rather than 1E+2; money and price modes show 2.50.
        return value.stripTrailingZeros().toPlainString();
    }
}
