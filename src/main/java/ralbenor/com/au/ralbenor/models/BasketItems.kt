package ralbenor.com.au.ralbenor.models

import androidx.annotation.Keep

/** An offer in a Basket. */
@Keep
class Offer

/** A fee in a Basket. */
@Keep
class Fee
