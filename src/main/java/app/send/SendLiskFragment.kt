package app.send

/**
 * Lisk send screen: the shared form plus the optional data field, sent as the memo.
 */
class SendLiskFragment : MemoFragment()
