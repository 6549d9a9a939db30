/*
 * Starts the JavaFX platform once, loads the rollingstock and infrastructure editor views with a
 * working folder, and drives their tables, combos and buttons on the FX thread. Tests that edit
 * work on a copy of the sample in a temporary folder and afterwards read the saved CSV files back.
 * Chart checks read the points of a series of the chart in a pane. Helpers find nodes by id or
 * button text and read table columns through their cell values. onFx runs each test body on the FX
 * thread while the test thread waits for its result or failure.
 */
package railview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellEditEvent;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import cymenia.infrastructure.element.dto.Link;
import cymenia.infrastructure.element.dto.Port;

import railview.editor.infrastructure.InfrastructureEditorPaneController;
import railview.editor.rollingstock.RollingstockEditorPaneController;

/** the two editors of {@link RailView}, loaded from their views and driven through their handlers (needs a display). */
public class RailViewTest {

	/**
	 * Sample folder with infrastructure and rollingstock data; it is read in place by the
	 * rollingstock view test and copied for the tests that save.
	 */
	static final Path SAMPLE = Paths.get("src/test/resources/sample/coremodel");

	/**
	 * A fresh temporary folder for each test, so every save starts from the unchanged sample.
	 */
	@TempDir
	Path dir;

	@BeforeAll
	static void startFx() {
		// Keeps the platform running when no window is open, so it is still there for the next
		// test.
		Platform.setImplicitExit(false);
		try {
			// startup throws IllegalStateException when the platform is already running; that case
			// is ignored, so several test classes can share one platform.
			Platform.startup(() -> {
			});
		} catch (IllegalStateException alreadyStarted) {
		}
	}

	@Test
	public void rollingstockEditorShowsVehiclesFormationsAndCharts() throws Throwable {
		onFx(() -> {
			// Reads the sample folder in place, since this test saves nothing.
			Parent root = load(RollingstockEditorPaneController.class, "RollingstockEditorPane.fxml", SAMPLE.toFile());
			Node vehiclePane = root.lookup("#vehicleEditorPaneRoot");
			assertEquals(List.of("E1", "ET3"), column(table(vehiclePane, "vehicleTableView"), 0));
			assertEquals(List.of("Code", "Name"), column(table(vehiclePane, "vehicleAttributeTableView"), 0));
			assertEquals(List.of("E1", "Loco E1"), column(table(vehiclePane, "vehicleAttributeTableView"), 1));
			assertEquals(2, table(vehiclePane, "tractionTableView").getItems().size());
			// Traction curve of E1 as (km/h, N) points, rounded to six decimals by points.
			assertEquals(List.of(List.of(0.0, 300000.0), List.of(60.0, 300000.0), List.of(140.0, 128600.0)), points(vehiclePane, "tractionPane", 0));

			Node formationPane = root.lookup("#formationEditorPaneRoot");
			TableView<?> formations = table(formationPane, "formationTableView");
			assertEquals(Set.of("IC1", "S3"), Set.copyOf(column(formations, 0)));
			// Selecting S3 fills the formation's vehicle table, text fields and charts.
			formations.getSelectionModel().select(column(formations, 0).indexOf("S3"));
			assertEquals(List.of("ET3", "ET3"), column(table(formationPane, "vehicleTableView"), 0));
			assertEquals("3000.0", ((TextField) formationPane.lookup("#factorAText")).getText());
			// two ET3: summed traction; resistance A + B v + C v^2
			assertEquals(List.of(120.0, 125000.0), points(formationPane, "TRChantPane", 0).get(2));
			// Series 1 is the resistance curve; its fourth point is at 120 km/h.
			assertEquals(List.of(120.0, 15240.0), points(formationPane, "TRChantPane", 1).get(3));
		});
	}

	@Test
	public void elementEditorListsStationElementsAndSavesPorts() throws Throwable {
		// Copies first, because this test saves into the working folder.
		copySample();
		onFx(() -> {
			Parent root = load(InfrastructureEditorPaneController.class, "InfrastructureEditorPane.fxml", dir.toFile());
			Node pane = root.lookup("#elementEditorPaneRoot");
			ComboBox<?> stations = (ComboBox<?>) pane.lookup("#stationCombo");
			// Combo items are matched by their text, as the select helper does.
			stations.getSelectionModel().select(stations.getItems().stream().map(String::valueOf).collect(Collectors.toList()).indexOf("B"));
			TableView<?> elements = table(pane, "elementTableView");
			assertEquals(List.of("B1"), column(elements, 0));
			stations.getSelectionModel().select(stations.getItems().stream().map(String::valueOf).collect(Collectors.toList()).indexOf("A"));
			// Switching the station to A refills the element table with A's elements.
			assertEquals(Set.of("W1", "A1", "A2", "AB"), Set.copyOf(column(elements, 0)));

			elements.getSelectionModel().select(column(elements, 0).indexOf("A1"));
			@SuppressWarnings("unchecked")
			TableView<Port> ports = (TableView<Port>) table(pane, "portTableView");
			// Row of A1's port number 2; column 0 holds the port number as an integer.
			int row = column(ports, 0).indexOf(2);
			@SuppressWarnings("unchecked")
			TableColumn<Port, String> x = (TableColumn<Port, String>) ports.getColumns().get(1);
			// Calls the X column's commit handler directly with a cell edit event, as committing
			// an edit of X to 5.5 would.
			x.getOnEditCommit().handle(new CellEditEvent<>(ports, new TablePosition<>(ports, row, x), TableColumn.editCommitEvent(), "5.5"));
			// Saved twice so the checks below can show that a second save replaces rows instead of
			// adding them.
			fire(pane, "Save element");
			fire(pane, "Save element");
		});
		List<String> ports = Files.readAllLines(dir.resolve("infrastructure/port.csv"));
		// The edited port row carries the new X of 5.5.
		assertTrue(ports.contains("A1;2;5.5;0.0"), ports.toString());
		// Exactly one row for A1 port 2 after both saves.
		assertEquals(1, ports.stream().filter(l -> l.startsWith("A1;2;")).count());
		// saved twice: the geometries of A1's two links are replaced, not added again
		List<String> geometries = Files.readAllLines(dir.resolve("infrastructure/geometries.csv"));
		assertEquals(List.of("A1;1;2;0;590.0;0.0;0.0;80.0", "A1;2;1;0;590.0;0.0;0.0;80.0"),
				geometries.stream().filter(l -> l.startsWith("A1;")).sorted().collect(Collectors.toList()));
		// The track row of A1 is written as well, with its length of 590.0.
		assertTrue(Files.readAllLines(dir.resolve("infrastructure/track.csv")).contains("A1;A;track 1;590.0"));
	}

	@Test
	public void elementEditorSavesWithoutStationAndDropsRemovedGeometry() throws Throwable {
		copySample();
		onFx(() -> {
			Node pane = load(InfrastructureEditorPaneController.class, "InfrastructureEditorPane.fxml", dir.toFile()).lookup("#elementEditorPaneRoot");
			TableView<?> elements = table(pane, "elementTableView");
			elements.getSelectionModel().select(column(elements, 0).indexOf("AB")); // no station selected: all elements
			// Selects the second geometry row, the one that Remove takes out.
			table(pane, "geometryTableView").getSelectionModel().select(1);
			fire(pane, "Remove");
			fire(pane, "Save element");
		});
		// AB's track row keeps station A even though no station was selected in the combo.
		assertTrue(Files.readAllLines(dir.resolve("infrastructure/track.csv")).contains("AB;A;open line A-B;90.0"));
		List<String> geometries = Files.readAllLines(dir.resolve("infrastructure/geometries.csv"));
		// link 1 -> 2 keeps its first geometry only; link 2 -> 1 keeps both
		assertEquals(List.of("AB;1;2;0;90.0;0.0;0.0;80.0"), geometries.stream().filter(l -> l.startsWith("AB;1;2;")).collect(Collectors.toList()));
		// Both geometries of the reverse link remain.
		assertEquals(2, geometries.stream().filter(l -> l.startsWith("AB;2;1;")).count());
	}

	@Test
	public void elementEditorNewElementIsSavedOnlyOnceInitialized() throws Throwable {
		copySample();
		// Track lines before the edit, so the check after the body can demand exactly one added
		// line.
		List<String> tracks = Files.readAllLines(dir.resolve("infrastructure/track.csv"));
		onFx(() -> {
			Node pane = load(InfrastructureEditorPaneController.class, "InfrastructureEditorPane.fxml", dir.toFile()).lookup("#elementEditorPaneRoot");
			select(pane, "stationCombo", "A");
			TableView<?> elements = table(pane, "elementTableView");
			elements.getSelectionModel().select(column(elements, 0).indexOf("AB"));
			@SuppressWarnings("unchecked")
			List<Link> links = new ArrayList<>((List<Link>) table(pane, "linkTableView").getItems());
			fire(pane, "New element");
			((TextField) pane.lookup("#nameText")).setText("X1");
			fire(pane, "Insert"); // before "Initialize": no link to insert into, nothing to save
			fire(pane, "Save element");
			// Both links of AB still have two geometries each.
			assertEquals(List.of(2, 2), links.stream().map(l -> l.getGeometries().size()).collect(Collectors.toList()));
			// The TRACK type makes the initialized element a track row.
			select(pane, "typeCombo", "TRACK");
			fire(pane, "Initialize");
			fire(pane, "Save element");
		});
		tracks.add("X1;A;;0.0");
		// The track file gains only the new row, with an empty description and length 0.0; every
		// other line is unchanged.
		assertEquals(tracks, Files.readAllLines(dir.resolve("infrastructure/track.csv")));
		// Ports 1 and 2 of the new element are saved at the origin.
		assertTrue(Files.readAllLines(dir.resolve("infrastructure/port.csv")).containsAll(List.of("X1;1;0.0;0.0", "X1;2;0.0;0.0")));
	}

	@Test
	public void objectEditorSavesBorderSignalAndBlockSections() throws Throwable {
		copySample();
		// Routes are collected on the FX thread and checked after the body returns.
		List<String> routes = new ArrayList<>();
		onFx(() -> {
			Parent root = load(InfrastructureEditorPaneController.class, "InfrastructureEditorPane.fxml", dir.toFile());
			Node pane = root.lookup("#objectEditorPaneRoot");
			assertEquals(Set.of("A1W", "A2W", "AE"), Set.copyOf(column(table(pane, "borderTableView"), 0)));

			fire(pane, "New border");
			((TextField) pane.lookup("#bNameText")).setText("A2E");
			// Combo items show as Type:Name.
			select(pane, "bElementCombo", "Track:A2");
			((TextField) pane.lookup("#bDistanceText")).setText("100");
			fire(pane, "Save border");

			fire(pane, "New signal");
			((TextField) pane.lookup("#sNameText")).setText("A_X");
			select(pane, "sTrackCombo", "Track:A2");
			@SuppressWarnings("unchecked")
			ComboBox<Link> links = (ComboBox<Link>) pane.lookup("#sLinkCombo");
			// Picks the link of A2 that starts at port 2.
			links.getSelectionModel().select(links.getItems().stream().filter(l -> l.getStartPort().getNumber() == 2).findFirst().get());
			((TextField) pane.lookup("#sDistanceText")).setText("300");
			fire(pane, "Save signal");
			assertTrue(column(table(pane, "signalTableView"), 0).contains("A_X"));

			// Regenerates the block sections with the new signal A_X; columns 1 and 2 of the route
			// table are read as start and end signal.
			fire(pane, "Generate block sections");
			TableView<?> routeTable = table(pane, "routeTableView");
			for (int i = 0; i < routeTable.getItems().size(); i++)
				routes.add(column(routeTable, 1).get(i) + ";" + column(routeTable, 2).get(i));
			fire(pane, "Save block sections");
		});
		// The new border is saved on A2 with its distance of 100.0.
		assertTrue(Files.readAllLines(dir.resolve("infrastructure/station_boundary.csv")).contains("A2E;A2;1;2;100.0"));
		assertTrue(Files.readAllLines(dir.resolve("infrastructure/signal.csv")).contains("A_X;A2;A_X;2;1;300.0;0"));
		assertTrue(routes.contains("A_X;A2"), routes.toString());
		List<String> blocks = Files.readAllLines(dir.resolve("infrastructure/block_section.csv"));
		assertEquals("Start_Signal;End_Signal;Segment;Element;Start_Port;End_Port;Start_Distance;End_Distance", blocks.get(0));
		// Per the header: block from A_X to A2, segment 0 on element A2, from port 2 to port 1,
		// from 300.0 to 550.0.
		assertTrue(blocks.contains("A_X;A2;0;A2;2;1;300.0;550.0"), blocks.toString());
		// The saved blocks, after the header, cover exactly the start and end signal pairs shown
		// in the route table.
		assertEquals(Set.copyOf(routes), blocks.stream().skip(1).map(l -> l.split(";")[0] + ";" + l.split(";")[1]).collect(Collectors.toSet()));
	}

	@Test
	public void objectEditorLinkCombosFollowSignalBorderAndTrack() throws Throwable {
		copySample();
		onFx(() -> {
			Node pane = load(InfrastructureEditorPaneController.class, "InfrastructureEditorPane.fxml", dir.toFile()).lookup("#objectEditorPaneRoot");
			TableView<?> signals = table(pane, "signalTableView");
			// A_F1 is selected before its track is changed, so the link combo must follow the
			// newly chosen track.
			signals.getSelectionModel().select(column(signals, 0).indexOf("A_F1"));
			select(pane, "sTrackCombo", "Track:A2");
			assertEquals("A2", ((Link) ((ComboBox<?>) pane.lookup("#sLinkCombo")).getValue()).getInfrastructureElement().getName());
			fire(pane, "Save signal");

			// on B1: B_W and BW on its link 2-1, B_E and BE on 1-2
			select(pane, "stationCombo", "B");
			// Selecting B_W and then B_E: the link combo must move to B_E's link 1-2 rather than
			// keep B_W's link.
			signals.getSelectionModel().select(column(signals, 0).indexOf("B_W"));
			signals.getSelectionModel().select(column(signals, 0).indexOf("B_E"));
			assertEquals("Track:B1.Link:1-2", String.valueOf(((ComboBox<?>) pane.lookup("#sLinkCombo")).getValue()));
			TableView<?> borders = table(pane, "borderTableView");
			// Same check for borders: moving from BW to BE must switch the border link combo to
			// 1-2.
			borders.getSelectionModel().select(column(borders, 0).indexOf("BW"));
			borders.getSelectionModel().select(column(borders, 0).indexOf("BE"));
			assertEquals("Track:B1.Link:1-2", String.valueOf(((ComboBox<?>) pane.lookup("#bLinkCombo")).getValue()));
		});
		// The saved signal row keeps link 1-2 and distance 20.0.
		assertTrue(Files.readAllLines(dir.resolve("infrastructure/signal.csv")).contains("A_F1;A2;A_F1;1;2;20.0;0"));
	}

	@Test
	public void formationEditorSumsTractionOfVehiclesWithOtherBreakpoints() throws Throwable {
		copySample();
		Path railml = dir.resolve("rollingstock/rollingstock.railml");
		// Adds one ET3 to IC1's formation in the railML file, so the formation holds two vehicles
		// whose traction curves break at different speeds.
		Files.writeString(railml, Files.readString(railml).replace("<vehicleRef vehicleRef=\"E1\" vehicleCount=\"1\"/>",
				"<vehicleRef vehicleRef=\"E1\" vehicleCount=\"1\"/><vehicleRef vehicleRef=\"ET3\" vehicleCount=\"1\"/>"));
		onFx(() -> {
			Node pane = load(RollingstockEditorPaneController.class, "RollingstockEditorPane.fxml", dir.toFile()).lookup("#formationEditorPaneRoot");
			TableView<?> formations = table(pane, "formationTableView");
			// Selecting IC1 draws the summed traction of its two vehicles.
			formations.getSelectionModel().select(column(formations, 0).indexOf("IC1"));
			// E1 (0, 60, 140 km/h) and ET3 (0, 50, 120 km/h): each force taken on its line between its breakpoints
			assertEquals(List.of(List.of(0.0, 450000.0), List.of(50.0, 450000.0), List.of(60.0, 437500.0), List.of(120.0, 233950.0),
					List.of(140.0, 128600.0)), points(pane, "TRChantPane", 0));
		});
	}

	/**
	 * Files.walk lists a directory before its contents, so each folder exists before its files are
	 * copied; REPLACE_EXISTING lets the sample root itself map onto the existing temporary folder.
	 */
	private void copySample() throws Exception {
		try (Stream<Path> files = Files.walk(SAMPLE)) {
			for (Path file : (Iterable<Path>) files::iterator)
				Files.copy(file, dir.resolve(SAMPLE.relativize(file).toString()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/** loads a view as {@link RailView#start} does and sets the working folder. */
	private static Parent load(Class<?> controllerClass, String view, File folder) throws Exception {
		// Resolves the view file next to the controller class.
		FXMLLoader loader = new FXMLLoader(controllerClass.getResource(view));
		Parent root = loader.load();
		Object controller = loader.getController();
		// setWorkingFolder is called by reflection, so one helper serves both controller classes.
		controllerClass.getMethod("setWorkingFolder", File.class).invoke(controller, folder);
		// The scene gives the root what applyCss needs; nodes outside a scene are not styled.
		new Scene(root);
		root.applyCss(); // skins: the split and tab panes hold their items as children
		return root;
	}

	private static TableView<?> table(Node pane, String id) {
		return (TableView<?>) pane.lookup("#" + id);
	}

	/**
	 * Reads values through each column's cell value factory, so it works on tables that were never
	 * shown.
	 */
	private static List<Object> column(TableView<?> table, int index) {
		List<Object> values = new ArrayList<>();
		for (int i = 0; i < table.getItems().size(); i++)
			values.add(table.getColumns().get(index).getCellData(i));
		return values;
	}

	/** the points of a series of the chart the pane holds */
	private static List<List<Double>> points(Node pane, String chartPaneId, int series) {
		// Takes the first chart among the children of the pane.
		XYChart<?, ?> chart = (XYChart<?, ?>) ((Pane) pane.lookup("#" + chartPaneId)).getChildren().stream()
				.filter(XYChart.class::isInstance).findFirst().get();
		// Both axes are rounded so computed forces compare equal to exact literals.
		return chart.getData().get(series).getData().stream()
				.map(d -> List.of(round(d.getXValue()), round(d.getYValue()))).collect(Collectors.toList());
	}

	private static double round(Object value) {
		// Rounds to six decimals; for example 128600.00000004 becomes 128600.0.
		return Math.round(((Number) value).doubleValue() * 1e6) / 1e6;
	}

	private static void select(Node pane, String comboId, String item) {
		ComboBox<?> combo = (ComboBox<?>) pane.lookup("#" + comboId);
		// Matches items by their text; the item must be present among the combo's items.
		combo.getSelectionModel().select(combo.getItems().stream().map(String::valueOf).collect(Collectors.toList()).indexOf(item));
	}

	private static void fire(Node pane, String text) {
		// Finds the button among the pane's .button nodes by its text; get() throws
		// NoSuchElementException if none matches.
		pane.lookupAll(".button").stream().filter(b -> text.equals(((Button) b).getText())).findFirst().map(Button.class::cast).get().fire();
	}

	/**
	 * Runs the body on the FX thread and blocks the test thread until the body ends.
	 */
	private static void onFx(Executable body) throws Throwable {
		CompletableFuture<Void> done = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				body.execute();
				// Failures thrown on the FX thread, assertion errors included, are carried back
				// through the future.
				done.complete(null);
			} catch (Throwable e) {
				done.completeExceptionally(e);
			}
		});
		try {
			// Waits at most 120 s; on timeout get throws TimeoutException.
			done.get(120, TimeUnit.SECONDS);
		} catch (ExecutionException e) {
			// Unwraps the ExecutionException, so the test reports the body's own failure.
			throw e.getCause();
		}
	}
}
