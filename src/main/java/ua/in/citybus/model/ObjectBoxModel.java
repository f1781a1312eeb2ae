/*
 * Builds the ObjectBox store model for four entity types. buildModelBytes describes each entity
 * and property with a numeric id and a long uid, and createModel registers the matching EntityInfo
 * objects on a BoxStoreBuilder. The ids, names and types here must agree with the Info classes:
 * FavRoute's five properties use ids 1 to 5 in both places, and FavStop's four use 1 to 4. Any
 * change to an entity therefore touches both sides.
 */
package ua.in.citybus.model;

import io.objectbox.BoxStoreBuilder;
import io.objectbox.ModelBuilder;

public class ObjectBoxModel {

    public static BoxStoreBuilder createModel() {
        // The builder is returned unbuilt, so callers can add settings before creating the store.
        BoxStoreBuilder modelBuilder = new BoxStoreBuilder(buildModelBytes());
        modelBuilder.entity(FavRouteInfo.entityInfo);
        modelBuilder.entity(FavStopInfo.entityInfo);
        modelBuilder.entity(RouteEntityInfo.INSTANCE);
        modelBuilder.entity(StopEntityInfo.INSTANCE);
        return modelBuilder;
    }

    private static byte[] buildModelBytes() {
        ModelBuilder modelBuilder = new ModelBuilder();
        ModelBuilder.EntityBuilder entityBuilder;
        ModelBuilder.PropertyBuilder propertyBuilder;

        // The "last" values record the highest id with its uid. Entity 7 is FavRoute, the highest
        // entity id declared below. Index id 0 means no indexes are declared.
        modelBuilder.lastEntityId(7, 2693779471216588586L);
        modelBuilder.lastIndexId(0, 0L);
        modelBuilder.lastRelationId(3, 620333445167569647L);

        // entity FavRoute
        entityBuilder = modelBuilder.entity("FavRoute");
        entityBuilder.id(7, 2693779471216588586L);
        // Must name the highest property id in this entity with that property's uid, here "order"
        // with id 5.
        entityBuilder.lastPropertyId(5, 5611222977116766292L);

        // property id
        entityBuilder.flags(1);
        // The numeric second argument is a type code. It must be consistent with the Java type the
        // Info class declares for the same property.
        propertyBuilder = entityBuilder.property("id", 6);
        propertyBuilder.id(1, 869789745217813458L);
        propertyBuilder.flags(1);

        // property name
        propertyBuilder = entityBuilder.property("name", 9);
        propertyBuilder.id(2, 505520478340770066L);


        // property routes
        propertyBuilder = entityBuilder.property("routes", 9);
        propertyBuilder.id(3, 8978778132990145712L);

        // property routeNamesJSON
        propertyBuilder = entityBuilder.property("routeNamesJSON", 9);
        propertyBuilder.id(4, 1026209013572049039L);

        // property order
        propertyBuilder = entityBuilder.property("order", 5);
        propertyBuilder.id(5, 5611222977116766292L);
        propertyBuilder.flags(4);

        // Closes the current entity before the next modelBuilder.entity call.
        entityBuilder.entityDone();

        // entity FavStop
        entityBuilder = modelBuilder.entity("FavStop");
        entityBuilder.id(5, 4864848551814400045L);
        // Matches the "order" property below, the highest of FavStop's four property ids.
        entityBuilder.lastPropertyId(4, 4109753130934389903L);

        // property id
        entityBuilder.flags(1);
        propertyBuilder = entityBuilder.property("id", 6);
        propertyBuilder.id(1, 7210603916411816722L);
        propertyBuilder.flags(1);

        // property name
        propertyBuilder = entityBuilder.property("name", 9);
        propertyBuilder.id(2, 426014758014683872L);


        // property stopId
        propertyBuilder = entityBuilder.property("stopId", 6);
        propertyBuilder.id(3, 5246847632745721511L);
        propertyBuilder.flags(4);

        // property order
        propertyBuilder = entityBuilder.property("order", 5);
        propertyBuilder.id(4, 4109753130934389903L);
        propertyBuilder.flags(4);


        entityBuilder.entityDone();

        // entity Route
        entityBuilder = modelBuilder.entity("Route");
        entityBuilder.id(3, 5003613155359116748L);
        // Property ids here are not in declaration order. midpoint (17) is declared before points
        // (9), and avgSpeed (18) is the highest, which is why it appears here.
        entityBuilder.lastPropertyId(18, 6681920189784927761L);

        // property id
        entityBuilder.flags(1);
        propertyBuilder = entityBuilder.property("id", 6);
        propertyBuilder.id(1, 4422476615840532672L);
        propertyBuilder.flags(129);



        // property trackerId
        propertyBuilder = entityBuilder.property("trackerId", 5);
        propertyBuilder.id(2, 2585390471956660557L);
        propertyBuilder.flags(4);

        // property type
        propertyBuilder = entityBuilder.property("type", 5);
        propertyBuilder.id(3, 8955025329023577413L);
        propertyBuilder.flags(4);

        // property name
        propertyBuilder = entityBuilder.property("name", 9);
        propertyBuilder.id(4, 1630248719906449697L);


        // property nameNumeric
        propertyBuilder = entityBuilder.property("nameNumeric", 5);
        propertyBuilder.id(5, 5864163680543310538L);
        propertyBuilder.flags(4);

        // property price
        propertyBuilder = entityBuilder.property("price", 7);
        propertyBuilder.id(6, 6605151421110177240L);
        propertyBuilder.flags(4);

        // property intervalMin
        propertyBuilder = entityBuilder.property("intervalMin", 5);
        propertyBuilder.id(7, 4104203527563126588L);
        propertyBuilder.flags(4);

        // property intervalMax
        propertyBuilder = entityBuilder.property("intervalMax", 5);
        propertyBuilder.id(8, 2876349269212202118L);
        propertyBuilder.flags(4);

        // property midpoint
        propertyBuilder = entityBuilder.property("midpoint", 5);
        // Ids identify a property, not its position, so this entry's place in the sequence does
        // not change its id.
        propertyBuilder.id(17, 9093873128648264994L);
        propertyBuilder.flags(4);

        // property points
        propertyBuilder = entityBuilder.property("points", 9);
        propertyBuilder.id(9, 1897465941328415366L);


        // property stopsForward
        propertyBuilder = entityBuilder.property("stopsForward", 9);
        propertyBuilder.id(10, 4655876756070682469L);


        // property stopsBackward
        propertyBuilder = entityBuilder.property("stopsBackward", 9);
        propertyBuilder.id(11, 7527386677017346661L);


        // property lengthForward
        propertyBuilder = entityBuilder.property("lengthForward", 7);
        propertyBuilder.id(12, 8357531201643272149L);
        propertyBuilder.flags(4);

        // property lengthBackward
        propertyBuilder = entityBuilder.property("lengthBackward", 7);
        propertyBuilder.id(13, 8592479093736791854L);
        propertyBuilder.flags(4);

        // property workStart
        propertyBuilder = entityBuilder.property("workStart", 9);
        propertyBuilder.id(14, 5404269953635113904L);


        // property workEnd
        propertyBuilder = entityBuilder.property("workEnd", 9);
        propertyBuilder.id(15, 2165694239007000792L);


        // property description
        propertyBuilder = entityBuilder.property("description", 9);
        propertyBuilder.id(16, 2269084993459375318L);


        // property avgSpeed
        propertyBuilder = entityBuilder.property("avgSpeed", 7);
        propertyBuilder.id(18, 6681920189784927761L);
        propertyBuilder.flags(4);

        entityBuilder.entityDone();

        // entity Stop
        entityBuilder = modelBuilder.entity("Stop");
        entityBuilder.id(2, 7198078274959621665L);
        // The highest Stop property id is 6, for "routes", declared last.
        entityBuilder.lastPropertyId(6, 7866954055258697418L);

        // property id
        entityBuilder.flags(1);
        propertyBuilder = entityBuilder.property("id", 6);
        propertyBuilder.id(1, 1269223320259185242L);
        propertyBuilder.flags(129);



        // property trackerId
        propertyBuilder = entityBuilder.property("trackerId", 9);
        propertyBuilder.id(2, 1852989767405620821L);


        // property name
        propertyBuilder = entityBuilder.property("name", 9);
        propertyBuilder.id(3, 5851456376720225057L);


        // property lat
        propertyBuilder = entityBuilder.property("lat", 7);
        propertyBuilder.id(4, 3966517067117126826L);
        propertyBuilder.flags(4);

        // property lng
        propertyBuilder = entityBuilder.property("lng", 7);
        propertyBuilder.id(5, 7745949651821250327L);
        propertyBuilder.flags(4);

        // property routes
        propertyBuilder = entityBuilder.property("routes", 9);
        propertyBuilder.id(6, 7866954055258697418L);


        entityBuilder.entityDone();

        // Serializes the whole description into the byte array that BoxStoreBuilder expects.
        return modelBuilder.build();
    }
}
