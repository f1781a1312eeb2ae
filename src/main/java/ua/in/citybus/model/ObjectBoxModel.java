package ua.in.citybus.model;

/**
 * Builds the ObjectBox model and registers the four entity infos against it.
 */
public class ObjectBoxModel {

    public static io.objectbox.b_2 createModel() {
        io.objectbox.b_2 modelBuilder = new io.objectbox.b_2(buildModelBytes());
        modelBuilder.a(FavRouteInfo.entityInfo);
        modelBuilder.a(FavStopInfo.entityInfo);
        modelBuilder.a(RouteEntityInfo.INSTANCE);
        modelBuilder.a(StopEntityInfo.INSTANCE);
        return modelBuilder;
    }

    /**
     * Serializes the schema. Each entity and property pairs an id with a uid, and these must stay
     * fixed, or existing stored data no longer maps.
     */
    private static byte[] buildModelBytes() {
        io.objectbox.f_2 modelBuilder = new io.objectbox.f_2();
        io.objectbox.f_2.a_2 entityBuilder;
        io.objectbox.f_2.b_2 propertyBuilder;

        // Last entity id and uid; 7 matches FavRoute, the highest entity id registered.
        modelBuilder.a(7, 2693779471216588586L);
        modelBuilder.b(0, 0L);
        modelBuilder.c(3, 620333445167569647L);

        // entity FavRoute
        entityBuilder = modelBuilder.a("FavRoute");
        entityBuilder.a(7, 2693779471216588586L);
        // Last property id and uid; each matches the highest property in that entity, here order
        // (5).
        entityBuilder.b(5, 5611222977116766292L);

        // property id
        entityBuilder.a(1);
        propertyBuilder = entityBuilder.a("id", 6);
        propertyBuilder.a(1, 869789745217813458L);
        propertyBuilder.a(5);

        // property name
        propertyBuilder = entityBuilder.a("name", 9);
        propertyBuilder.a(2, 505520478340770066L);


        // property routes
        propertyBuilder = entityBuilder.a("routes", 9);
        propertyBuilder.a(3, 8978778132990145712L);

        // property routeNamesJSON
        propertyBuilder = entityBuilder.a("routeNamesJSON", 9);
        propertyBuilder.a(4, 1026209013572049039L);

        // property order
        propertyBuilder = entityBuilder.a("order", 5);
        propertyBuilder.a(5, 5611222977116766292L);
        propertyBuilder.a(4);

        entityBuilder.b();

        // entity FavStop
        entityBuilder = modelBuilder.a("FavStop");
        entityBuilder.a(5, 4864848551814400045L);
        entityBuilder.b(4, 4109753130934389903L);

        // property id
        entityBuilder.a(1);
        propertyBuilder = entityBuilder.a("id", 6);
        propertyBuilder.a(1, 7210603916411816722L);
        propertyBuilder.a(5);

        // property name
        propertyBuilder = entityBuilder.a("name", 9);
        propertyBuilder.a(2, 426014758014683872L);


        // property stopId
        propertyBuilder = entityBuilder.a("stopId", 6);
        propertyBuilder.a(3, 5246847632745721511L);
        propertyBuilder.a(4);

        // property order
        propertyBuilder = entityBuilder.a("order", 5);
        propertyBuilder.a(4, 4109753130934389903L);
        propertyBuilder.a(4);


        entityBuilder.b();

        // entity Route
        entityBuilder = modelBuilder.a("Route");
        entityBuilder.a(3, 5003613155359116748L);
        // Route's last property is 18, avgSpeed, even though midpoint (17) is declared earlier.
        entityBuilder.b(18, 6681920189784927761L);

        // property id
        entityBuilder.a(1);
        propertyBuilder = entityBuilder.a("id", 6);
        propertyBuilder.a(1, 4422476615840532672L);
        propertyBuilder.a(133);



        // property trackerId
        propertyBuilder = entityBuilder.a("trackerId", 5);
        propertyBuilder.a(2, 2585390471956660557L);
        propertyBuilder.a(4);

        // property type
        propertyBuilder = entityBuilder.a("type", 5);
        propertyBuilder.a(3, 8955025329023577413L);
        propertyBuilder.a(4);

        // property name
        propertyBuilder = entityBuilder.a("name", 9);
        propertyBuilder.a(4, 1630248719906449697L);


        // property nameNumeric
        propertyBuilder = entityBuilder.a("nameNumeric", 5);
        propertyBuilder.a(5, 5864163680543310538L);
        propertyBuilder.a(4);

        // property price
        propertyBuilder = entityBuilder.a("price", 7);
        propertyBuilder.a(6, 6605151421110177240L);
        propertyBuilder.a(4);

        // property intervalMin
        propertyBuilder = entityBuilder.a("intervalMin", 5);
        propertyBuilder.a(7, 4104203527563126588L);
        propertyBuilder.a(4);

        // property intervalMax
        propertyBuilder = entityBuilder.a("intervalMax", 5);
        propertyBuilder.a(8, 2876349269212202118L);
        propertyBuilder.a(4);

        // property midpoint
        propertyBuilder = entityBuilder.a("midpoint", 5);
        propertyBuilder.a(17, 9093873128648264994L);
        propertyBuilder.a(4);

        // property points
        propertyBuilder = entityBuilder.a("points", 9);
        propertyBuilder.a(9, 1897465941328415366L);


        // property stopsForward
        propertyBuilder = entityBuilder.a("stopsForward", 9);
        propertyBuilder.a(10, 4655876756070682469L);


        // property stopsBackward
        propertyBuilder = entityBuilder.a("stopsBackward", 9);
        propertyBuilder.a(11, 7527386677017346661L);


        // property lengthForward
        propertyBuilder = entityBuilder.a("lengthForward", 7);
        propertyBuilder.a(12, 8357531201643272149L);
        propertyBuilder.a(4);

        // property lengthBackward
        propertyBuilder = entityBuilder.a("lengthBackward", 7);
        propertyBuilder.a(13, 8592479093736791854L);
        propertyBuilder.a(4);

        // property workStart
        propertyBuilder = entityBuilder.a("workStart", 9);
        propertyBuilder.a(14, 5404269953635113904L);


        // property workEnd
        propertyBuilder = entityBuilder.a("workEnd", 9);
        propertyBuilder.a(15, 2165694239007000792L);


        // property description
        propertyBuilder = entityBuilder.a("description", 9);
        propertyBuilder.a(16, 2269084993459375318L);


        // property avgSpeed
        propertyBuilder = entityBuilder.a("avgSpeed", 7);
        propertyBuilder.a(18, 6681920189784927761L);
        propertyBuilder.a(4);

        entityBuilder.b();

        // entity Stop
        entityBuilder = modelBuilder.a("Stop");
        entityBuilder.a(2, 7198078274959621665L);
        entityBuilder.b(6, 7866954055258697418L);

        // property id
        entityBuilder.a(1);
        propertyBuilder = entityBuilder.a("id", 6);
        propertyBuilder.a(1, 1269223320259185242L);
        propertyBuilder.a(133);



        // property trackerId
        propertyBuilder = entityBuilder.a("trackerId", 9);
        propertyBuilder.a(2, 1852989767405620821L);


        // property name
        propertyBuilder = entityBuilder.a("name", 9);
        propertyBuilder.a(3, 5851456376720225057L);


        // property lat
        propertyBuilder = entityBuilder.a("lat", 7);
        propertyBuilder.a(4, 3966517067117126826L);
        propertyBuilder.a(4);

        // property lng
        propertyBuilder = entityBuilder.a("lng", 7);
        propertyBuilder.a(5, 7745949651821250327L);
        propertyBuilder.a(4);

        // property routes
        propertyBuilder = entityBuilder.a("routes", 9);
        propertyBuilder.a(6, 7866954055258697418L);


        entityBuilder.b();

        return modelBuilder.a();
    }
}
