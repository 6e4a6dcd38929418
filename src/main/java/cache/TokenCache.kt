package cache

import java.util.Collections
import midas.base.model.Token

/**
 * The SWFT coin list last loaded (SwftSDK.getAssets), where its orders look up their deposit and
 * receive tokens by symbol.
 */
object TokenCache : MutableList<Token> by Collections.synchronizedList(ArrayList())
