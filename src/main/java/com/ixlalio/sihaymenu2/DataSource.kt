/*
 * Holds a fixed, in-memory list of Dish values and a lookup by numeric id, with no network or disk
 * access. The list is built once, when the object is first used, and stays the same afterwards.
 */
package com.ixlalio.sihaymenu2

/**
 * Each entry passes, in order, an id, a name, the value 12.0, a raw resource image, a list of
 * Location values and a description. Only ids 1 to 4 carry a Location; every other dish has an
 * empty list, so code reading coordinates must handle that case. Ids run 1 to 13 and then 15 to
 * 17, so 14 is absent.
 */
object DataSource {
    /**
     * Datos de prueba locales.
     */
    val dishes = listOf<Dish>(
        Dish(1, "Ají de Gallina", 12.0, R.raw.ajigallina,
            listOf(Location(-12.046374, -77.042793)),
            "Delicioso pollo en crema de ají amarillo con papas y arroz."
        ),
        Dish(2, "Arroz con Pollo", 12.0, R.raw.arrozconpollo,
            listOf(Location(-12.085330, -77.050350)),
            "Clásico arroz verde con pollo, salsa criolla y papa a la huancaína."
        ),
        Dish(3, "Arroz Chaufa", 12.0, R.raw.arrozchaufa,
            listOf(Location(-12.045700, -77.030600)),
            "Arroz frito al wok con trozos de pollo, huevo y cebollita china."
        ),
        Dish(4, "Caldo de Gallina", 12.0, R.raw.caldodegallina,
            listOf(Location(-12.121600, -77.030100)),
            "Sopa reconstituyente con presa de gallina, fideos y huevo."
        ),

        Dish(5, "Cau Cau", 12.0, R.raw.caucau,
            emptyList(),
            "Guiso de mondongo y papas con hierbabuena y arroz blanco."
        ),
        Dish(6, "Pollo con Maní", 12.0, R.raw.pollomani,
            emptyList(),
            "Pollo bañado en salsa de maní tostado acompañado de arroz."
        ),
        Dish(7, "Carapulcra", 12.0, R.raw.carapulcra,
            emptyList(),
            "Guiso ancestral de papa seca con chancho y ají panca."
        ),
        Dish(8, "Chaufanita", 12.0, R.raw.chaufanita,
            emptyList(),
            "La combinación perfecta de Chaufa y Chanfainita."
        ),
        Dish(9, "Lomo Saltado", 12.0, R.raw.lomosaltado,
            emptyList(),
            "Trozos de lomo fino salteados al wok con cebolla y tomate."
        ),
        Dish(10, "Seco a la Norteña", 12.0, R.raw.seconortena,
            emptyList(),
            "Carne macerada en chicha de jora y culantro con frejoles."
        ),
        Dish(11, "Ensalada Rusa", 12.0, R.raw.ensaladarusa,
            emptyList(),
            "Fresca ensalada de beterraga, zanahoria y papas con mayonesa."
        ),
        Dish(12, "Pollo al Sillao", 12.0, R.raw.polloalsillao,
            emptyList(),
            "Pollo jugoso cocinado con salsa de soya y especias orientales."
        ),
        Dish(13, "Tallarín Verde", 12.0, R.raw.tallarinverde,
            emptyList(),
            "Fideos en salsa de albahaca y espinaca con bistec apanado."
        ),

        Dish(15, "Escabeche de Pollo", 12.0, R.raw.escabechepollo,
            emptyList(),
            "Pollo encebollado en vinagre y ají panca, servido frío o caliente."
        ),
        Dish(16, "Tallarín Saltado Pollo", 12.0, R.raw.tallarinsaltadopollo,
            emptyList(),
            "Fideos salteados al wok con pollo, cebolla y tomate."
        ),
        Dish(17, "Tallarín Saltado Carne", 12.0, R.raw.tallarinsaltadodecarne,
            emptyList(),
            "Fideos salteados al wok con carne de res, cebolla y tomate."
        )
    )

    /**
     * Busca un plato en la fuente de datos por su ID.
     * @param id El ID del plato a buscar.
     * @return El objeto Dish correspondiente al ID o null si no se encuentra.
     */
    fun findDishById(id: Int): Dish? {
        // A linear scan that returns the first entry whose id matches. For example,
        // findDishById(3) yields the entry named "Arroz Chaufa". findDishById(14) and
        // findDishById(-1) yield null because no entry has those ids. If two entries shared an id,
        // the later one could never be returned.
        return dishes.firstOrNull { it.id == id }
    }
}
