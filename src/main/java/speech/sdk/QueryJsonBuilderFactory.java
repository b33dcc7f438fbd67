/*
 * Chooses the lite builder when DeviceConfig reports the lite product type, and the onebox builder
 * for any other type.
 */
package speech.sdk;

public class QueryJsonBuilderFactory {

    public static QueryJsonBuilder create(ActionResolver resolver)
    {
        if(DeviceConfig.getProductType().equals("lite"))
        {
            return new LiteQueryJsonBuilder(resolver);
        }

        return new OneboxJsonBuilder(resolver);
    }
}
