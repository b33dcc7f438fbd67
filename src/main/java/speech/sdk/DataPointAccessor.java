/*
 * Gives generic PointAccessor code typed access to DataPoint objects passed as plain Object,
 * through one shared instance. Each method casts its argument, so anything other than a DataPoint
 * fails with ClassCastException.
 */
package speech.sdk;

import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataType;

import java.util.concurrent.TimeUnit;

public final class DataPointAccessor
    implements PointAccessor
{

    public static final DataPointAccessor INSTANCE = new DataPointAccessor();

    private DataPointAccessor()
    {
    }

    @Override
    public final double getDoubleValue(Object obj, int index)
    {
        return ((DataPoint)obj).a(index).d();
    }

    @Override
    public final long getDuration(Object obj, TimeUnit timeunit)
    {
        // The duration is c(timeunit) minus b(timeunit), both read in the same unit, so values
        // 5000 and 2000 give 3000.
        return ((DataPoint) obj).c(timeunit) - ((DataPoint) obj).b(timeunit);
    }

    @Override
    public final Object getRawValue(Object obj)
    {
        return ((DataPoint)obj).b();
    }

    @Override
    public final FieldAccessor<DataType> getDataType()
    {
        // Type metadata is reached through the shared DataTypeFieldAccessor singleton.
        return DataTypeFieldAccessor.INSTANCE;
    }

    @Override
    public final int getIntValue(Object obj, int index)
    {
        return ((DataPoint)obj).a(index).c();
    }

    @Override
    public final String getName(Object obj)
    {
        return ((DataPoint)obj).b().a();
    }

    @Override
    public final boolean getBooleanValue(Object obj, int index)
    {
        return ((DataPoint)obj).a(index).a();
    }
}
