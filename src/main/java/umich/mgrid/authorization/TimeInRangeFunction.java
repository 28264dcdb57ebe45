package umich.mgrid.authorization;

import com.sun.xacml.EvaluationCtx;
import com.sun.xacml.attr.AttributeValue;
import com.sun.xacml.attr.TimeAttribute;
import com.sun.xacml.cond.EvaluationResult;
import com.sun.xacml.cond.FunctionBase;

import java.util.List;

/**
 * This condition function tells whether a time of day lies within a
 * range, both bounds included: time-in-range(time, lower, upper).
 * When the upper bound is earlier than the lower one, the range runs
 * past midnight.
 */

public class TimeInRangeFunction extends FunctionBase
{
    public final static String NAME = "umich:mgrid:function:time-in-range";

    private final static String TIME_TYPE =
        "http://www.w3.org/2001/XMLSchema#time";
    private final static String BOOLEAN_TYPE =
        "http://www.w3.org/2001/XMLSchema#boolean";

    public TimeInRangeFunction()
    {
        super(NAME, 0, new String[] { TIME_TYPE, TIME_TYPE, TIME_TYPE },
              new boolean[] { false, false, false }, BOOLEAN_TYPE, false);
    }

    public EvaluationResult evaluate(List inputs, EvaluationCtx context)
    {
        AttributeValue[] args = new AttributeValue[inputs.size()];
        EvaluationResult result = evalArgs(inputs, context, args);
        if (result != null) {
            return result;
        }

        // compare the times in one time zone: milliseconds since midnight GMT
        long time = ((TimeAttribute)args[0]).getMilliseconds();
        long lower = ((TimeAttribute)args[1]).getMilliseconds();
        long upper = ((TimeAttribute)args[2]).getMilliseconds();

        if (lower <= upper) {
            return EvaluationResult.getInstance(lower <= time && time <= upper);
        }
        // the range runs past midnight
        return EvaluationResult.getInstance(lower <= time || time <= upper);
    }
}
