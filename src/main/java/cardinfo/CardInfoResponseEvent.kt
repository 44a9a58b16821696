package cardinfo

import com.seltatec.model.submodel.CardInfoCard

/**
 * Posted when the card-info call succeeds, with the card it returned.
 */
class CardInfoResponseEvent(val card: CardInfoCard?)
