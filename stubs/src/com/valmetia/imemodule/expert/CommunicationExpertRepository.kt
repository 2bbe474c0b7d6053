// Stands in for issue 14's CommunicationExpertRepository (excluded there) so Launcher compiles on branch issue-4 alone. DELETE when issue 14 takes the real file off the exclusion list.
package com.valmetia.imemodule.expert

object CommunicationExpertRepository {
    fun initialize(context: android.content.Context) {}
}
