/*
 * Returns JSON for the content templates, filtered to those whose ModelTemplate isAttachable flag
 * is set.
 */
package one.realnote.app.ReactNativeInterface

import one.realnote.app.ContentTemplates
import one.realnote.app.ModelTemplate

suspend fun getAttachableTemplatesCoroutine(): String {
    return ContentTemplates.getInstance().toFilteredJsonString { template -> (template as ModelTemplate).isAttachable }
}
