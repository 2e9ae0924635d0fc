/*
 * Gson deserializer for Boolean fields: a JSON boolean passes through, and any other primitive is
 * true only when its integer value is 1.
 */
package adapters

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

class BooleanTypeAdapter : JsonDeserializer<Boolean> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext) =
        json.asJsonPrimitive.run { if (isBoolean) asBoolean else asInt == 1 }
}
