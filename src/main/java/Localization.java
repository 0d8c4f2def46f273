/**
 * Holds five parallel tables of interface text, one per language, indexed by short constants
 * numbered consecutively during class initialization; getText picks the table from the static
 * language field and fills numbered %n placeholders with integer values. The constants, the
 * skipping static blocks and every table must stay in the same order, because an id is only a
 * position shared by all five arrays.
 */
public final class Localization {
	/**
	 * Running index used only while the class initializes; each constant takes its current value
	 * and then post-increments it. Java runs static initializers in textual order, so this
	 * declaration must come before every constant group and the skipping blocks between them.
	 */
	public static short counter = 0;
	/**
	 * The first five ids, 0 to 4, double as language codes and also index each table's language
	 * names, so getText(LANG_GERMAN) yields "Deutsch" whatever language is current; this group
	 * runs from 0 up to NORMAL at 32.
	 */
	public static final short	LANG_ENGLISH = counter++,
					LANG_FRENCH = counter++,
					LANG_GERMAN = counter++,
					LANG_ITALIAN = counter++,
					LANG_SPANISH = counter++,
					START = counter++,
					ABOUT = counter++,
					EXIT = counter++,
					AUDIO_ON = counter++,
					AUDIO_OFF = counter++,
					INSTRUCTIONS = counter++,
					HIGH_SCORES = counter++,
					BACK = counter++,
					AIAI = counter++,
					MEEMEE = counter++,
					BABY = counter++,
					GONGON = counter++,
					AIAI_DESC = counter++,
					MEEMEE_DESC = counter++,
					BABY_DESC = counter++,
					GONGON_DESC = counter++,
					FULL_COURSE = counter++,
					FRONT_N = counter++,
					BACK_N = counter++,
					PRACTICE = counter++,
					CONTINUE = counter++,
					NEW_GAME = counter++,
					ARE_YOU_SURE = counter++,
					YES = counter++,
					NO = counter++,
					HOLE_N = counter++,
					BANANAS_N = counter++,
					NORMAL = counter++;

	static {
		// Two entries without a constant.
		counter++;
		counter++;
	}

	/**
	 * After the two skipped indices 33 and 34, which hold the two texts after Normal in each
	 * table, this group spans 35 (LOOK) to 47 (OK).
	 */
	public static final short	LOOK = counter++,
					CONTINUE_GAME = counter++,
					QUIT = counter++,
					TOO_BAD = counter++,
					CONGRATULATIONS = counter++,
					COURSE_CLEAR = counter++,
					STROKE_1 = counter++,
					STROKES_N = counter++,
					BANANA_1 = counter++,
					BANANAS_VALUE_N = counter++,
					TARGET = counter++,
					TOTAL = counter++,
					OK = counter++;

	static {
		// One entry without a constant.
		counter++;
	}

	/**
	 * Index 48, skipped above, holds a second Instructions heading; this group spans 49 to 65, so
	 * each table needs at least 66 entries or a high id throws ArrayIndexOutOfBoundsException.
	 */
	public static final short	INSTRUCTIONS_TEXT = counter++,
					HOLE_LABEL = counter++,
					TOTAL_LABEL = counter++,
					SCORE_LABEL = counter++,
					NO_HIGH_SCORE = counter++,
					CURRENT_SCORE = counter++,
					ABOVE_HIGH_SCORE = counter++,
					BELOW_HIGH_SCORE = counter++,
					SAME_AS_HIGH_SCORE = counter++,
					LOADING = counter++,
					OFF_COURSE = counter++,
					CONTROLS = counter++,
					CREDITS = counter++,
					CONTROLS_TEXT = counter++,
					CREDITS_TEXT = counter++,
					PRESS_5 = counter++,
					PAUSE = counter++;

	/**
	 * Selects the table in formatText; it is compared against the LANG_ constants, and any other
	 * value makes every lookup return an empty string.
	 */
	public static int language = LANG_ENGLISH;
	/**
	 * Reference table; its entries line up one for one with the constants, and %1 and %2 mark
	 * where formatText inserts numbers.
	 */
	private static String[]	englishText = {
		"English",
		"Français",
		"Deutsch",
		"Italiano",
		"Español",
		"Start",
		"About",
		"Exit",
		"Audio: On",
		"Audio: Off",
		"Instructions",
		"High Scores",
		"Back",
		"AiAi",
		"MeeMee",
		"Baby",
		"GonGon",
		"AiAi can be used for most holes but has no specialty. ",
		"MeeMee has a high precision when setting the powerbar. ",
		"Baby is the lightest of the four, use this to your advantage. ",
		"GonGon is the most powerful one, he packs quite a punch. ",
		"Full Course",
		"Front %1",
		"Back %1",
		"Practice",
		"Continue",
		"New Game",
		"Are you sure?",
		"Yes",
		"No",
		"Hole %1",
		"%1 Bananas",
		"Normal",
		"Medium",
		"Hard",
		"Look",
		"Continue",
		"Exit",
		"Too bad!",
		"Congratulations!",
		"Course Clear!",
		"%1 stroke: %2",
		"%1 strokes: %2",
		"%1 banana: %2",
		"%1 bananas: %2",
		"Target: %1",
		"Total: %1",
		"OK",
		"Instructions",
"The objective in Monkey Ball Mini Golf is to reach the targets located around the holes. Each shot costs you a banana, so make sure you reach the target before you run out, or collect more on the way. When you have reached a target, the hole is complete and your score will be calculated based on the number of shots and the bananas left.",
		"Hole %1",
		"Total %1",
		"Score %1",
		"No high score yet!",
		"Current Score",
		"Above High score",
		"Below High score",
		"Same As High score",
		"Loading...",
		"Off Course!",
		"Controls",
		"Credits",
"Each turn you can aim your Monkeyball by pressing the Left/4 and Right/6 keys. Pressing Fire/5 will show the power bar. Press this key again to set the power of your shot.",
"\u00a9 Acme Studios, 2005. Produced and published by Example Mobile under license from Acme Studios. Version 1.0.23. \nFor further information please go to: www.mobile.example",
		"Press 5",
		"Pause"};
	/**
	 * Same order as englishText; it is declared before frenchText although LANG_FRENCH is 1,
	 * because only the ids, not declaration order, pick the table.
	 */
	private static String[]	germanText = {
		"English",
		"Français",
		"Deutsch",
		"Italiano",
		"Español",
		"Start",
		"Über das Spiel",
		"Beenden",
		"Ton: an",
		"Ton: aus",
		"Anweisungen",
		"Rekorde",
		"Zurück",
		"AiAi",
		"MeeMee",
		"Baby",
		"GonGon",
		"AiAi kann für die meisten Löcher genutzt werden, hat aber keine Spezialität. ",
		"MeeMee ist beim Einstellen der Power-Leiste sehr genau. ",
		"Baby ist am leichtesten von den Vieren, nutze das zu Deinem Vorteil. ",
		"GonGon ist der Stärkste, er kann ganz schön zuschlagen. ",
		"Gesamter Kurs",
		"Die ersten %1",
		"Die letzten %1",
		"Übung",
		"Fortsetzen",
		"Neues Spiel",
		"Bist Du sicher?",
		"Ja",
		"Nein",
		"Loch %1",
		"%1 Bananen",
		"Normal",
		"Schwierig",
		"Sehr schwer",
		"Anschauen",
		"Fortsetzen",
		"Beenden",
		"Wie schade!",
		"Gratulation!",
		"Kurs beendet!",
		"%1 Schlag: %2",
		"%1 Schläge: %2",
		"%1 Banane: %2",
		"%1 Bananen: %2",
		"Ziel: %1",
		"Gesamt: %1",
		"OK",
		"Anweisungen",
"Deine Aufgabe in Monkey Ball Mini Golf ist es, die Ziele, die die Löcher umgeben, zu erreichen. Jeder Schlag kostet Dich eine Banane, also sorge dafür, dass Du zum Ziel kommst, bevor Du keine mehr hast, oder sammle unterwegs welche. Wenn Du ein Ziel erreicht hast, werden Deine Punkte anhand der Anzahl der Schläge und der übrig gebliebenen Bananen berechnet.",
		"Loch %1",
		"Gesamt %1",
		"Punkte %1",
		"Noch kein Rekord!",
		"Aktuelle Punktzahl",
		"Über dem Rekord",
		"Unter dem Rekord",
		"Rekord eingestellt",
		"Lädt...",
		"Aus dem Spielfeld!",
		"Steuerung",
		"Mitwirkende",
"Bei jedem Schlag kannst Du die Richtung Deines Monkeyballs durch Drücken der Links/4- oder Rechts/6-Taste einstellen. Drücke die Feuertaste/5, um die Power-Leiste anzuzeigen. Drücke diese Taste erneut, um die Stärke Deines Schlages festzulegen.",
"\u00a9 Acme Studios, 2005. Produziert und veröffentlicht von Example Mobile unter Lizenz von Acme Studios. Version 1.0.23. \nWeitere Informationen findest Du unter: www.mobile.example",
		"Drücke 5",
		"Pause"};
	/**
	 * French counterpart, selected when language is LANG_FRENCH; position n must translate
	 * englishText[n].
	 */
	private static String[]	frenchText = {
		"English",
		"Français",
		"Deutsch",
		"Italiano",
		"Español",
		"Commencer",
		"À propos",
		"Quitter",
		"Audio: oui",
		"Audio: non",
		"Instructions",
		"Meilleurs scores",
		"Retour",
		"AiAi",
		"MeeMee",
		"Baby",
		"GonGon",
		"AiAi peut être utilisé pour la plupart des parcours, mais n'a pas de spécialités. ",
		"MeeMee a une grande précision lorsqu'il faut régler la jauge de puissance. ",
		"Baby est le plus léger de la compétition, utilisez cet atout à votre avantage. ",
		"GonGon est le plus puissant, il dégomme carrément. ",
		"Parcours complet",
		"%1 premiers",
		"%1 derniers",
		"Entraînement",
		"Continuer",
		"Nouvelle partie",
		"Êtes-vous sûr(e)?",
		"Oui",
		"Non",
		"Trou %1",
		"%1 bananes",
		"Normal",
		"Difficile",
		"Expert",
		"Regarder",
		"Continuer",
		"Quitter",
		"Dommage!",
		"Félicitations!",
		"Partie terminée!",
		"%1 tir: %2",
		"%1 tir(s): %2",
		"%1 banane: %2",
		"%1 banane(s): %2",
		"Cible: %1",
		"Total: %1",
		"OK",
		"Instructions",
"L'objectif de Monkey Ball Mini Golf est d'atteindre les cibles qui se trouvent autour des trous. Chaque tir vous coûte une banane, alors soyez sûr(e) d'atteindre la cible avant de ne plus en avoir, ou collectez-en plus sur le chemin. Quand vous avez atteint une cible, le parcours sera complété et votre score sera calculé selon le nombre de tirs et de bananes restantes.",
		"Parcours %1",
		"Total %1",
		"Score %1",
		"Pas de meill. score!",
		"Score actuel",
		"Sup. au meill. score",
		"Inf. au meill. score",
		"Égal au meill. score",
		"Chargement...",
		"Hors parcours!",
		"Commandes",
		"Crédits",
"À chaque tour, vous pouvez viser avec votre Monkeyball en pressant à gauche/4 et à droite/6. Appuyez sur feu/5 pour voir la barre de puissance. Appuyez encore pour régler la puissance de votre tir.",
"\u00a9 Acme Studios, 2005. Produit et édité par Example Mobile sous licence de Acme Studios. Version 1.0.23. \nPour plus d'informations, veuillez vous rendre sur: www.mobile.example",
		"Appuyez sur 5",
		"Pause"};
	/**
	 * Italian counterpart, selected when language is LANG_ITALIAN; position n must translate
	 * englishText[n].
	 */
	private static String[]	italianText = {
		"English",
		"Français",
		"Deutsch",
		"Italiano",
		"Español",
		"Inizia",
		"Informazioni",
		"Esci",
		"Audio: Sì",
		"Audio: No",
		"Istruzioni",
		"Record",
		"Indietro",
		"AiAi",
		"MeeMee",
		"Baby",
		"GonGon",
		"AiAi può essere usato per la maggior parte delle buche ma non ha specialità. ",
		"MeeMee ha un'alta precisione quando si calibra la barra della potenza. ",
		"Baby è il più leggero dei quattro, usa questo a tuo vantaggio. ",
		"GonGon è il più potente, tira colpi portentosi. ",
		" Percorso Completo",
		"Primi %1",
		"Ultimi %1",
		"Pratica",
		"Continua",
		"Nuova Partita",
		"Sei sicuro?",
		"Sì",
		"No",
		"Buca %1",
		"%1 Banane",
		"Normale",
		"Difficile",
		"Molto Difficile",
		"Guarda",
		"Continua",
		"Esci",
		"È andata male!",
		"Congratulazioni!",
		"Percorso Completato!",
		"%1 colpo: %2",
		"%1 colpi: %2",
		"%1 banana: %2",
		"%1 banane: %2",
		"Obiettivo: %1",
		"Totale: %1",
		"OK",
		"Istruzioni",
"Lo scopo in Monkey Ball Mini Golf è raggiungere gli obiettivi posti intorno alle buche. Ogni colpo ti costa una banana, quindi raggiungi l'obiettivo prima di rimanerne senza o raccoglile lungo il percorso. Quando avrai raggiunto un obiettivo, la buca sarà completata e il tuo punteggio verrà calcolato in base al numero di colpi e alle banane rimaste.",
		"Buca %1",
		"Totale %1",
		"Punteggio %1",
		"Ancora Nessun Record!",
		"Punteggio Attuale",
		"Superiore al Record",
		"Inferiore al Record",
		"Uguale al Record",
		"Caricamento...",
		"Fuori Percorso!",
		"Comandi",
		"Riconoscimenti",
"Ad ogni turno potrai puntare il tuo Monkeyball con il tasto Sinistro/4 e Destro/6. Con il tasto Spara/5 verrà visualizzata la barra della potenza. Ripremi questo tasto e verrà impostata la potenza del tuo colpo.",
"\u00a9 Acme Studios, 2005. Prodotto e pubblicato da Example Mobile su licenza di Acme Studios. Versione 1.0.23. \nPer ulteriori informazioni visitate: www.mobile.example",
		"Premi 5",
		"Pausa"};
	/**
	 * Spanish counterpart, selected when language is LANG_SPANISH; position n must translate
	 * englishText[n].
	 */
	private static String[]	spanishText = {
		"English",
		"Français",
		"Deutsch",
		"Italiano",
		"Español",
		"Jugar",
		"Información",
		"Salir",
		"Sonido: sí",
		"Sonido: no",
		"Instrucciones",
		"Récords",
		"Atrás",
		"AiAi",
		"MeeMee",
		"Baby",
		"GonGon",
		"AiAi puede ser usado en la mayor parte de los hoyos, pero no tiene especialidad. ",
		"MeeMee tiene alta precisión cuando calibra la barra de potencia. ",
		"Baby es el más ligero de los cuatro, úsalo para tu propio beneficio. ",
		"GonGon es el más potente, lanza un fuerte golpe. ",
		"Circuito completo",
		"%1 primeros",
		"%1 últimos",
		"Practicar",
		"Continuar",
		"Partida nueva",
		"¿Estás seguro/a?",
		"Sí",
		"No",
		"Hoyo %1",
		"%1 Plátanos",
		"Normal",
		"Difícil",
		"Muy difícil",
		"Mirar",
		"Continuar",
		"Salir",
		"¡Qué malo!",
		"¡Enhorabuena!",
		"¡Circuito Completado!",
		"%1 golpe: %2",
		"%1 golpes: %2",
		"%1 plátano: %2",
		"%1 plátanos: %2",
		"Blanco: %1",
		"Total: %1",
		"OK",
		"Instrucciones",
"El objetivo en Monkey Ball Mini Golf es buscar los blancos localizados alrededor de los hoyos. Cada disparo te cuesta un plátano, así que asegúrate de que alcanzas el blanco antes de que se acaben. Cuando alcances el blanco, el hoyo estará completo y tus puntos serán calculados en base al número de disparos y plátanos que te quedan.",
		"Hoyo %1",
		"Total %1",
		"Puntos %1",
		"¡No hay récord!",
		"Puntuación actual",
		"Superior al récord",
		"Inferior al récord",
		"Igual que el récord",
		"Cargando...",
		"¡Fuera del circuito!",
		"Controles",
		"Créditos",
"En cada turno puedes apuntar tu Monkeyball presionando izquierda/4 y derecha/6. Presionando disparo/5,  mostrarás tu potencia. Si presionas esta tecla otra vez, fijarás la fuerza de tu disparo.",
"\u00a9 Acme Studios, 2005. Producido y publicado por Example Mobile bajo licencia de Acme Studios. Versión 1.0.23. \nPara más información ve a: www.mobile.example",
		"Presionar 5",
		"Pausa"};

	/**
	 * Replaces only the first occurrence of placeholder and returns source unchanged when it is
	 * absent. For source "Hole %1", placeholder "%1" and s "7", indexOf gives 5, so the result is
	 * "Hole " + "7" + "" = "Hole 7".
	 */
	private static String replacePlaceholder(String source, String placeholder, String s) {
		int start;
		if ((start = source.indexOf(placeholder)) >= 0) {
			return source.substring(0, start) + s + source.substring(start + placeholder.length());
		}
		return source;
	}

	/**
	 * Plain lookup with no substitution; a null values array makes formatText skip the replacement
	 * loop, so any %1 in the text stays as is.
	 */
	public static synchronized String getText(int id) {
		return Localization.formatText(id, null);
	}

	/**
	 * Fills %1 with the decimal form of v; for example getText(HOLE_N, 3) gives "Hole 3" in
	 * English.
	 */
	public static synchronized String getText(int id, int v) {
		return Localization.formatText(id, new String[] {
			Integer.toString(v)
		});
	}

	/**
	 * Fills %1 with v1 and %2 with v2; getText(STROKES_N, 3, 12) picks index 42, "%1 strokes: %2",
	 * and returns "3 strokes: 12" in English.
	 */
	public static synchronized String getText(int id, int v1, int v2) {
		return Localization.formatText(id, new String[] {
			Integer.toString(v1),
			Integer.toString(v2)
		});
	}

	/**
	 * All four entry points lock the class monitor; because Java monitors are reentrant, calling
	 * formatText from a synchronized getText does not block.
	 */
	private static synchronized String formatText(int id, String[] values) {
		// Stays empty when language matches none of the five codes, and replacing placeholders in
		// an empty string leaves it empty.
		String str = "";

		// An id beyond the table length throws ArrayIndexOutOfBoundsException here; ids from the
		// constants stay within 0 to 65.
		if (Localization.language == Localization.LANG_ENGLISH) {
			str = Localization.englishText[id];
		} else if (Localization.language == Localization.LANG_FRENCH) {
			str = Localization.frenchText[id];
		} else if (Localization.language == Localization.LANG_GERMAN) {
			str = Localization.germanText[id];
		} else if (Localization.language == Localization.LANG_ITALIAN) {
			str = Localization.italianText[id];
		} else if (Localization.language == Localization.LANG_SPANISH) {
			str = Localization.spanishText[id];
		}

		// Values come from Integer.toString and hold only digits and a minus sign, so one
		// substitution cannot introduce a new placeholder for the next pass.
		if (values != null) {
			for (int n = 0; n < values.length; n++) {
				// Value n replaces %(n + 1) in turn, so %1 is filled before %2; a value with no
				// matching placeholder is silently dropped, as in the texts without %2.
				str = Localization.replacePlaceholder(str, "%" + (n + 1), values[n]);
			}
		}

		return str;
	}
}
