/*
 * Holds one conversation entry as mutable, nullable properties, with newConversation kept as an
 * Int.
 */
package Models

class ConversationModels (
    var conversationId: Int?,
    var conversationTitle: String?,
    var conversationDate: String?,
    var conversationDescription: String?,
    var conversationUserImage: String?,
    var newConversation: Int?,
)
