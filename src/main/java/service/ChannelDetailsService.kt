package service

/**
 * Reports whether a channel has affiliate or partner status.
 */
interface ChannelDetailsService {
    fun isAffiliateOrPartner(channelId: String): Boolean
}
