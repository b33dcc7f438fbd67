/*
 * Keeps a single factory instance, created on the first getInstance call, that maps a card app
 * type to a reader. A null type or the SH type gives CardAppReader. The tour and rent types share
 * TourRentCardAppReader. Every other type falls through to GenericCardAppReader.
 */
package speech.sdk;

import cn.com.fmsh.tsm.business.enums.EnumCardAppType;

public class CardAppHandlerFactory {
    private static CardAppHandlerFactory instance;
    private Logger3 provider = LoggerFactory.getInstance().getLogger();
    private final String className = CardAppHandlerFactory.class.getName();

    private CardAppHandlerFactory() {
    }

    public static CardAppHandlerFactory getInstance() {
        if (instance == null) {
            instance = new CardAppHandlerFactory();
        }
        return instance;
    }

    public CardAppApi createHandler(EnumCardAppType type) {
        if (type == null) {
            return new CardAppReader();
        } else if (type == EnumCardAppType.CARD_APP_TYPE_SH) {
            return new CardAppReader();
        } else if (type == EnumCardAppType.CARD_APP_TYPE_SH_TOUR || type == EnumCardAppType.CARD_APP_TYPE_SH_RENT) {
            return new TourRentCardAppReader();
        } else {
            return new GenericCardAppReader();
        }
    }
}
