/*
 * A JavaFX form for browsing, creating, editing and deleting infrastructure elements with their
 * ports, links and per-link geometry segments, with the results written to semicolon-separated CSV
 * tables. FXML builds the tables and charts in initialize, and loadData then connects the service
 * utility and the CSV files. Selection cascades downward: the station combo filters the element
 * table, the chosen element fills the port and link tables, and the chosen link fills the geometry
 * table and three profile charts. The fields station, element and link hold the current selection
 * that every handler reads. Saving writes the element row and then rewrites its port,
 * junction-link and geometry rows under keys joined with "%", and tells the parent controller.
 */
package railview.editor.infrastructure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.AnchorPane;
import javafx.util.Callback;

import cymenia.infrastructure.dto.Station;
import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.element.dto.Link;
import cymenia.infrastructure.element.dto.Port;
import cymenia.infrastructure.element.dto.Track;
import cymenia.infrastructure.element.geometry.dto.IGeometry;
import cymenia.infrastructure.element.geometry.dto.SimpleGeometry;
import cymenia.infrastructure.service.IInfrastructureServiceUtility;
import cymenia.units.Coordinate;
import cymenia.units.Length;
import cymenia.units.Velocity;
import cymenia.util.CrudCSV;

import railview.simulation.ui.utilities.DraggableChart;
import railview.simulation.ui.utilities.Zoom;

/**
 * FXML injects the annotated fields and calls initialize before loadData runs, so any handler that
 * uses serviceUtility or a CSV table needs loadData to have been called first.
 */
public class ElementEditorPaneController {

	/**
	 * Supplies the station list and the element lookup, store and remove operations; it stays null
	 * until loadData sets it.
	 */
	private IInfrastructureServiceUtility serviceUtility;
	/**
	 * Directory that holds the CSV files; each table name is appended after a "/".
	 */
	private String path = null;
	private InfrastructureEditorPaneController infraEditorController;
	/**
	 * Element rows of elements with at most two ports, keyed by element name.
	 */
	private CrudCSV trackTb;
	/**
	 * Element rows of elements with more than two ports, keyed by element name.
	 */
	private CrudCSV junctionTb;
	/**
	 * One row per link of a junction, keyed as name%startPort%endPort.
	 */
	private CrudCSV junctionLinkTb;
	/**
	 * One row per port, keyed as name%portNumber.
	 */
	private CrudCSV portTb;
	/**
	 * One row per geometry segment, keyed as name%startPort%endPort%position.
	 */
	private CrudCSV geometriesTb;
	/**
	 * Station picked in the combo; when it is set, the element table lists only that station's
	 * elements.
	 */
	private Station station;
	/**
	 * Element shown in the form, or null while a new one is being prepared and before
	 * initialization.
	 */
	private InfrastructureElement element;
	/**
	 * Link whose geometries are in the geometry table and charts.
	 */
	private Link link;

	@FXML
	private ComboBox<Station> stationCombo;
	@FXML
	private ComboBox<String> typeCombo;
	@FXML
	private TableView<InfrastructureElement> elementTableView;
	@FXML
	private TableView<Port> portTableView;
	@FXML
	private TableView<Link> linkTableView;
	@FXML
	private TableView<IGeometry> geometryTableView;
	@FXML
	private TextField nameText;
	@FXML
	private TextField descriptionText;

	@FXML
	private AnchorPane speedLimitPane;
	@FXML
	private AnchorPane curvaturePane;
	@FXML
	private AnchorPane gradientPane;
	@FXML
	private Button initializeButton;
	
	private DraggableChart<Number, Number> speedChart;
	private DraggableChart<Number, Number> curvatureChart;
	private DraggableChart<Number, Number> gradientChart;
	
	/**
	 * The position of an entry is used as the element type code in both directions: a selected
	 * index is passed to createElement, and an element's type value selects the combo row. Index
	 * 1, "TRACK", is the only one built through Track.createElement.
	 */
	private ArrayList<String> typeList = new ArrayList<>(Arrays.asList("NOT DEFINED", "TRACK", "TURNOUT", "CROSSING", "SINGLESLIP", "DOUBLESLIP"));

	/**
	 * Expects a single call, because the station and type items are appended rather than replaced.
	 * The last three table names get an extra constructor argument that the others do not.
	 */
	void loadData(IInfrastructureServiceUtility infraServiceUtility, String path, InfrastructureEditorPaneController infraEditorController) {
		this.serviceUtility = infraServiceUtility;
		this.path = path;
		this.infraEditorController = infraEditorController;
		trackTb = new CrudCSV(this.path + "/track.csv", ";");
		junctionTb = new CrudCSV(this.path + "/junction.csv", ";");
		junctionLinkTb = new CrudCSV(this.path + "/junction_link.csv", ";", 2);
		portTb = new CrudCSV(this.path + "/port.csv", ";", 1);
		geometriesTb = new CrudCSV(this.path + "/geometries.csv", ";", 2);

		stationCombo.getItems().addAll(this.serviceUtility.getNetworkService().allStations());
		typeCombo.getItems().addAll(typeList);
		updateElementTableView();
		elementTableView.getSelectionModel().selectFirst();
	}
	
	/**
	 * Reloads the station list after stations change elsewhere. The previous station stays
	 * selected if it is still listed; otherwise the station and element selections are dropped.
	 */
	void cascadeUpdateStationsInPane() {
		stationCombo.getItems().clear();
		stationCombo.getItems().addAll(this.serviceUtility.getNetworkService().allStations());
		if (station != null) {
			if(stationCombo.getItems().contains(station)) {
				stationCombo.getSelectionModel().select(station);
			}
			else {
				stationCombo.getSelectionModel().select(null);
				station = null;
				element = null;
			}
		}
	}

	/**
	 * Each station change stores the new value and reloads the element list for it, or all
	 * elements when the value is null.
	 */
	public void initialize() {
		stationCombo.valueProperty().addListener(new ChangeListener<Station>() {
			@Override
			public void changed(ObservableValue ov, Station oldStation, Station newStation) {
				station = newStation;
				updateElementTableView();
			}
		});
		TableColumn<InfrastructureElement, String> elemNameColumn = new TableColumn<InfrastructureElement, String>("Name");
		elemNameColumn.setCellValueFactory(new PropertyValueFactory<>("name"));
		TableColumn<InfrastructureElement, String> elemDespColumn = new TableColumn<InfrastructureElement, String>("Description");
		elemDespColumn.setCellValueFactory(new PropertyValueFactory<>("description"));
		TableColumn<InfrastructureElement, String> elemTypeColumn = new TableColumn<InfrastructureElement, String>("Type");
		elemTypeColumn.setCellValueFactory(new PropertyValueFactory<>("type"));
		elementTableView.getColumns().addAll(elemNameColumn, elemDespColumn, elemTypeColumn);

		// Acts only on a non-empty selection, so clearing the table selection keeps the previous
		// element in the field. The type code picks the combo row directly, for example type 1
		// shows "TRACK".
		elementTableView.getSelectionModel().getSelectedItems().addListener(new ListChangeListener<InfrastructureElement>() {
			public void onChanged(Change<? extends InfrastructureElement> change) {
				if (change.getList().size() > 0) {
					element = change.getList().get(0);
					nameText.setText(element == null ? "" : element.getName());
					descriptionText.setText(element == null ? "" : element.getDescription());
					typeCombo.getSelectionModel().select(element.getType().intValue());
					updatePortLink();
				}
			}
		});
		
		// X and Y are shown as text so TextFieldTableCell can edit them. A committed edit is
		// parsed with Double.valueOf and replaces the whole coordinate while keeping the other
		// axis. Text that cannot be parsed throws NumberFormatException, and the port keeps its
		// coordinate.
		TableColumn<Port, Integer> numberColumn = new TableColumn<>("Number");
		numberColumn.setCellValueFactory(new PropertyValueFactory<>("number"));
		TableColumn<Port, String> xColumn = new TableColumn<>("X");
		xColumn.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<Port,String>, ObservableValue<String>>() {
			@Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<Port, String> p) {
                return new SimpleObjectProperty<>(String.valueOf(p.getValue().getCoordinate().getX()));
            }
        });
		xColumn.setCellFactory(TextFieldTableCell.forTableColumn());
		xColumn.setOnEditCommit(
	            col -> {
	            	// The commit event carries only the edited row index, so the port is looked up
	            	// in the table items.
	            	Port p = col.getTableView().getItems().get(col.getTablePosition().getRow());
	            	p.setCoordinate(Coordinate.fromXY(Double.valueOf(col.getNewValue()), p.getCoordinate().getY()));
	            });
		TableColumn<Port, String> yColumn = new TableColumn<>("Y");
		yColumn.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<Port,String>, ObservableValue<String>>() {
			@Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<Port, String> p) {
                return new SimpleObjectProperty<>(String.valueOf(p.getValue().getCoordinate().getY()));
            }
        });
		yColumn.setCellFactory(TextFieldTableCell.forTableColumn());
		yColumn.setOnEditCommit(
	            col -> {
	            	Port p = col.getTableView().getItems().get(col.getTablePosition().getRow());
	            	p.setCoordinate(Coordinate.fromXY(p.getCoordinate().getX(), Double.valueOf(col.getNewValue())));
	            });
		portTableView.getColumns().addAll(numberColumn, xColumn, yColumn);
		portTableView.setEditable(true);

		TableColumn<Link, Port> startColumn = new TableColumn<>("Start Port");
		startColumn.setCellValueFactory(new PropertyValueFactory<>("startPort"));
		TableColumn<Link, Port> endColumn = new TableColumn<>("End Port");
		endColumn.setCellValueFactory(new PropertyValueFactory<>("endPort"));
		TableColumn<Link, Port> lengthColumn = new TableColumn<>("Total Length");
		lengthColumn.setCellValueFactory(new PropertyValueFactory<>("totalLength"));
		linkTableView.getColumns().addAll(startColumn, endColumn, lengthColumn);

		// Picking a link reloads the geometry table and redraws all three charts for that link.
		linkTableView.getSelectionModel().getSelectedItems().addListener(new ListChangeListener<Link>() {
			public void onChanged(Change<? extends Link> change) {
				if (change.getList().size() > 0) {
					link = change.getList().get(0);
					updateGeometryUI();
				}
			}
		});
		
		// After a length edit, the link rows are reloaded so the Total Length column is drawn
		// again, the edited row is reselected, and the charts are redrawn.
		TableColumn<IGeometry, String> geoLengthColumn = new TableColumn<>("Length [m]");
		geoLengthColumn.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<IGeometry,String>, ObservableValue<String>>() {
			@Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<IGeometry, String> g) {
                return new SimpleObjectProperty<>(String.valueOf(g.getValue().getLength().getMeter()));
            }
        });
		geoLengthColumn.setCellFactory(TextFieldTableCell.forTableColumn());
		geoLengthColumn.setOnEditCommit(
				col -> {
					IGeometry g = col.getTableView().getItems().get(col.getTablePosition().getRow());
					g.setLength(Length.fromMeter(Double.valueOf(col.getNewValue())));
					updateLinkFromGeometry(geometryTableView.getSelectionModel().getSelectedIndex());
					drawGeometry();
				});
		// Speed is edited and displayed in km/h and turned back into a Velocity on commit.
		TableColumn<IGeometry, String> velocityColumn = new TableColumn<>("Speed Limit [km/h]");
		velocityColumn.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<IGeometry,String>, ObservableValue<String>>() {
			@Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<IGeometry, String> g) {
                return new SimpleObjectProperty<>(String.valueOf(g.getValue().getMaxVelocity().getKilometerPerHour()));
            }
        });
		velocityColumn.setCellFactory(TextFieldTableCell.forTableColumn());
		velocityColumn.setOnEditCommit(
				col -> {
					IGeometry g = col.getTableView().getItems().get(col.getTablePosition().getRow());
					g.setMaxVelocity(Velocity.fromKilometerPerHour(Double.valueOf(col.getNewValue())));
					drawGeometry();
				});
		TableColumn<IGeometry, String> curvatureColumn = new TableColumn<>("Curvature [1/m]");
		curvatureColumn.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<IGeometry,String>, ObservableValue<String>>() {
			@Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<IGeometry, String> g) {
                return new SimpleObjectProperty<>(String.valueOf(g.getValue().getCurvature()));
            }
        });
		curvatureColumn.setCellFactory(TextFieldTableCell.forTableColumn());
		curvatureColumn.setOnEditCommit(
				col -> {
					IGeometry g = col.getTableView().getItems().get(col.getTablePosition().getRow());
					g.setCurvature(Double.valueOf(col.getNewValue()));
					drawGeometry();
				});
		// The column holds the raw gradient value, while the chart plots it multiplied by 1000 in
		// per mille.
		TableColumn<IGeometry, String> gradientColumn = new TableColumn<>("Gradient");
		gradientColumn.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<IGeometry,String>, ObservableValue<String>>() {
			@Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<IGeometry, String> g) {
                return new SimpleObjectProperty<>(String.valueOf(g.getValue().getGradient()));
            }
        });
		gradientColumn.setCellFactory(TextFieldTableCell.forTableColumn());
		gradientColumn.setOnEditCommit(
				col -> {
					IGeometry g = col.getTableView().getItems().get(col.getTablePosition().getRow());
					g.setGradient(Double.valueOf(col.getNewValue()));
					drawGeometry();
				});
		geometryTableView.getColumns().addAll(geoLengthColumn, velocityColumn, curvatureColumn, gradientColumn);
		geometryTableView.setEditable(true);
		
		// One chart each for speed limit, curvature and gradient against distance along the link.
		speedChart = new DraggableChart<>(new NumberAxis(), new NumberAxis());
		initiateChart(speedChart, speedLimitPane);
		
		curvatureChart = new DraggableChart<>(new NumberAxis(), new NumberAxis());
		initiateChart(curvatureChart, curvaturePane);
		
		gradientChart = new DraggableChart<>(new NumberAxis(), new NumberAxis());
		initiateChart(gradientChart, gradientPane);
	}
	
	/**
	 * Turns off animation and point symbols so redraws are immediate and show plain lines.
	 * Anchoring all four sides at 0 stretches the chart over the whole pane, and Zoom is attached
	 * to both the chart and its pane.
	 */
	private void initiateChart(DraggableChart<Number, Number> chart, AnchorPane pane) {
		chart.setAnimated(false);
		chart.setCreateSymbols(false);
		pane.getChildren().add(chart);
		new Zoom(chart, pane);
		AnchorPane.setTopAnchor(chart, 0d);
	    AnchorPane.setLeftAnchor(chart, 0d);
	    AnchorPane.setRightAnchor(chart, 0d);
	    AnchorPane.setBottomAnchor(chart, 0d);
	}

	/**
	 * The station combo decides whether to filter at all, while the lookup uses the station field
	 * that the combo listener keeps in step. The previous element is reselected if it is still
	 * listed, otherwise the first row is selected, and the port and link tables are then
	 * refreshed.
	 */
	private void updateElementTableView() {
		elementTableView.getItems().removeAll(elementTableView.getItems());
		if (stationCombo.getSelectionModel().getSelectedItem() == null) {
			elementTableView.getItems().addAll(this.serviceUtility.getInfrastructureElementService().findElements());
		}else {
			elementTableView.getItems().addAll(this.serviceUtility.getInfrastructureElementService().findElementsByStation(station));
		}
		if(element != null && elementTableView.getItems().contains(element)) {
			elementTableView.getSelectionModel().select(element);
		}else {
			elementTableView.getSelectionModel().selectFirst();
		}
		updatePortLink();
	}

	/**
	 * Does nothing when no element is set, so the port and link tables keep their earlier rows.
	 * Selecting the first link fires the link listener, which loads that link's geometries.
	 */
	private void updatePortLink() {
		if (element != null) {
			portTableView.getItems().removeAll(portTableView.getItems());
			portTableView.getItems().addAll(element.getPorts());
			linkTableView.getItems().removeAll(linkTableView.getItems());
			linkTableView.getItems().addAll(element.getLinks());
			linkTableView.getSelectionModel().selectFirst();
		}
	}
	
	/**
	 * Like updatePortLink, this keeps the old rows when no link is set.
	 */
	private void updateGeometryUI() {
		if (link != null) {
			geometryTableView.getItems().removeAll(geometryTableView.getItems());
			geometryTableView.getItems().addAll(link.getGeometries());
			drawGeometry();
		}
	}
	
	/**
	 * Builds step profiles in which each segment adds two points, at its start and end distance,
	 * with the same value. For 100 m at 80 km/h followed by 50 m at 60 km/h the points are (0,80),
	 * (100,80), (100,60) and (150,60). Auto-ranging is switched back on so each redraw fits the
	 * new data after any earlier zoom or drag.
	 */
	private void drawGeometry() {
		speedChart.getData().clear();
        speedChart.getXAxis().setAutoRanging(true);
        speedChart.getYAxis().setAutoRanging(true);
        
        curvatureChart.getData().clear();
        curvatureChart.getXAxis().setAutoRanging(true);
        curvatureChart.getYAxis().setAutoRanging(true);
        
        gradientChart.getData().clear();
        gradientChart.getXAxis().setAutoRanging(true);
        gradientChart.getYAxis().setAutoRanging(true);
        
        XYChart.Series<Number, Number> velocitySeries = new XYChart.Series<>();
        velocitySeries.setName("Speed Profile [km/h] in Meter [m]");
        XYChart.Series<Number, Number> curvatureSeries = new XYChart.Series<>();
        curvatureSeries.setName("Curvature [1/m] in Meter [m]");
        XYChart.Series<Number, Number> gradientSeries = new XYChart.Series<>();
        gradientSeries.setName("Gradient [\u2030] in Meter [m]");
        
        double meter = 0d;
		for (IGeometry geometry : link.getGeometries()) {
			velocitySeries.getData().add(new XYChart.Data<>(meter, geometry.getMaxVelocity().getKilometerPerHour()));
			curvatureSeries.getData().add(new XYChart.Data<>(meter, geometry.getCurvature()));
			// A gradient of 0.005 is plotted as 5 per mille.
			gradientSeries.getData().add(new XYChart.Data<>(meter, geometry.getGradient() * 1000));
			meter += geometry.getLength().getMeter();
			velocitySeries.getData().add(new XYChart.Data<>(meter, geometry.getMaxVelocity().getKilometerPerHour()));
			curvatureSeries.getData().add(new XYChart.Data<>(meter, geometry.getCurvature()));
			gradientSeries.getData().add(new XYChart.Data<>(meter, geometry.getGradient() * 1000));
		}

		speedChart.getData().add(velocitySeries);
		curvatureChart.getData().add(curvatureSeries);
		gradientChart.getData().add(gradientSeries);
	}

	/**
	 * Clears the form and turns on the name, description and initialize controls. Because element
	 * ends up null, saving does nothing until onInitializeElement creates an element.
	 */
	@FXML
	private void onNewElement(ActionEvent event) {
		nameText.setDisable(false);
		descriptionText.setDisable(false);
		initializeButton.setDisable(false);
		nameText.setText("");
		descriptionText.setText("");
		typeCombo.getSelectionModel().selectFirst();
		portTableView.getItems().clear();
		linkTableView.getItems().clear();
		geometryTableView.getItems().clear();
		// Index -1 clears the selection. The selection listener ignores an empty list, so element
		// and link are reset here directly.
		elementTableView.getSelectionModel().select(-1);
		element = null;
		link = null;
	}

	/**
	 * Chooses the table by port count, as onSaveElement does. Port, link and geometry rows are
	 * deleted before the element is removed from the service, because their keys are built from
	 * the element's name and links. The element is set to null before the parent is told, so the
	 * cascade receives null.
	 */
	@FXML
	private void onDeleteElement(ActionEvent event) {
		if (element != null) {
			if(element.getPorts().size() > 2) {
				junctionTb.delete(element.getName());
			}else {
				trackTb.delete(element.getName());
			}
			deletePortsLinks();
			deleteGeometries();
			this.serviceUtility.getInfrastructureElementService().removeElement(element);
			element = null;
			updateElementTableView();
			elementTableView.getSelectionModel().selectFirst();
			infraEditorController.cascadeUpdateElementsInObjectPane(element);
		}
	}

	/**
	 * The new SimpleGeometry goes in front of the selected row, or at the start when nothing is
	 * selected. With row 2 selected it takes index 2, the old row moves to 3, and the new row ends
	 * up selected.
	 */
	@FXML
	private void onInsertGeometry() {
		if(link != null) {
			int index = geometryTableView.getSelectionModel().getSelectedIndex();
			if(index < 0) {
				index = 0;
			}
			link.getGeometries().add(index, new SimpleGeometry());
			updateGeometryUI();
			updateLinkFromGeometry(index);
		}
	}

	@FXML
	private void onRemoveGeometry() {
		// After a removal, -1 leaves no geometry row selected.
		int index = geometryTableView.getSelectionModel().getSelectedIndex();
		if(index >= 0) {
			link.getGeometries().remove(index);
			updateGeometryUI();
			updateLinkFromGeometry(-1);
		}
	}

	/**
	 * Swaps the selected segment with the one before it, so row 0 cannot move up; the selection
	 * follows the moved segment.
	 */
	@FXML
	private void onUpGeometry() {
		int index = geometryTableView.getSelectionModel().getSelectedIndex();
		if(index > 0) {
			Collections.swap(link.getGeometries(), index, index-1);
			updateGeometryUI();
			updateLinkFromGeometry(index-1);
		}
	}

	/**
	 * The last row cannot move down, and an unselected table (-1) is also rejected.
	 */
	@FXML
	private void onDownGeometry() {
		int index = geometryTableView.getSelectionModel().getSelectedIndex();
		if(index >= 0 && index < (link.getGeometries().size() -1)) {
			Collections.swap(link.getGeometries(), index, index+1);
			updateGeometryUI();
			updateLinkFromGeometry(index+1);
		}
	}
	
	/**
	 * Reloading the link rows redraws their total lengths. The geometry row is then selected
	 * again, because updateGeometryUI rebuilt the geometry items; an index of -1 leaves none
	 * selected.
	 */
	private void updateLinkFromGeometry(int geometryIndex) {
		linkTableView.getItems().removeAll(linkTableView.getItems());
		linkTableView.getItems().addAll(element.getLinks());
		geometryTableView.getSelectionModel().select(geometryIndex);
	}

	/**
	 * The button is disabled even when the name is blank, in which case no element is created.
	 * Every port and the centre start at (0, 0), so the coordinate columns and the CSV rows have
	 * values before the user edits them.
	 */
	@FXML
	private void onInitializeElement() {
		initializeButton.setDisable(true);
		if(nameText.getText().trim().length() > 0) {
			if(typeCombo.getSelectionModel().getSelectedIndex() == 1) {
				element = Track.createElement(1, null, nameText.getText(), descriptionText.getText(), stationCombo.getSelectionModel().getSelectedItem());
			}else {
				element = InfrastructureElement.createElement(typeCombo.getSelectionModel().getSelectedIndex(), null, nameText.getText(), descriptionText.getText(), stationCombo.getSelectionModel().getSelectedItem());
			}
			for (Port port : element.getPorts()) {
				port.setCoordinate(Coordinate.fromXY(0, 0));
			}
			element.setCentreCoordinate(Coordinate.fromXY(0, 0));
			updatePortLink();
		}
	}

	/**
	 * An element without an id is stored through the service first. The returned instance replaces
	 * the field and is appended to the table, and isNew then chooses insert over alter for every
	 * CSV row written below.
	 */
	@FXML
	private void onSaveElement(ActionEvent event) {
		boolean isNew = false;

		if (element == null) {
			return;
		}
		if (element.getId() == null) {
			element = this.serviceUtility.getInfrastructureElementService().storeElement(element);
			elementTableView.getItems().add(element);
			isNew = true;
		}

		nameText.setDisable(true);
		initializeButton.setDisable(true);
		element.setName(nameText.getText());
		element.setDescription(descriptionText.getText());

		// Elements with more than two ports get a junction row with the type, station name,
		// description and centre coordinate. The others get a track row holding the total length
		// of the link from port 1 to port 2.
		if(element.getPorts().size() > 2) {
			String[] values = new String[] { element.getName(), String.valueOf(element.getType()), element.getStation().getName(),
					element.getDescription(), String.valueOf(element.getCentreCoordinate().getX()), String.valueOf(element.getCentreCoordinate().getY())};
			if(isNew) {
				junctionTb.insert(element.getName(), values);
			}else {
				junctionTb.alter(element.getName(), values);
			}
		}else {
			String[] values = new String[] { element.getName(), element.getStation().getName(), element.getDescription(),
					String.valueOf(element.findLink(1, 2).getTotalLength().getMeter())};
			if(isNew) {
				trackTb.insert(element.getName(), values);
			}else {
				trackTb.alter(element.getName(), values);
			}

		}

		// Geometry rows are always deleted and inserted again instead of altered, because their
		// keys carry list positions that change when segments are inserted, removed or reordered.
		deleteGeometries();
		savePort(isNew);
		if(element.getPorts().size() > 2) {
			saveJunctionLink(isNew);
		}
		addGeometries();

		updateElementTableView();
		infraEditorController.cascadeUpdateElementsInObjectPane(element);
	}

	/**
	 * Only junction links have rows in junction_link.csv (saveJunctionLink runs only for more than
	 * two ports), so the link keys are deleted just in that case.
	 */
	private void deletePortsLinks() {
		for (Port port : element.getPorts()) {
			String key = element.getName() + "%" + port.getNumber();
			portTb.delete(key);
		}
		if(element.getPorts().size() > 2) {
			for (Link link : element.getLinks()) {
				String key = element.getName() + "%" + link.getStartPort().getNumber() + "%" + link.getEndPort().getNumber();
				junctionLinkTb.delete(key);
			}
		}
	}
	
	/**
	 * The three-part key matches the first three parts of every key that addGeometries writes for
	 * the link.
	 */
	private void deleteGeometries() {
		for (Link link : element.getLinks()) {
			// all rows of the link, also those of geometries removed since they were saved
			geometriesTb.delete(element.getName() + "%" + link.getStartPort().getNumber() + "%" + link.getEndPort().getNumber());
		}
	}
	
	/**
	 * Writes one row per link under name%start%end, with the link's total length in metres.
	 */
	private void saveJunctionLink(boolean isNew) {
		for (Link link : element.getLinks()) {
			String key = element.getName() + "%" + link.getStartPort().getNumber() + "%" + link.getEndPort().getNumber();
			String[] values = new String[] { element.getName(), String.valueOf(link.getStartPort().getNumber()), 
					String.valueOf(link.getEndPort().getNumber()), String.valueOf(link.getTotalLength().getMeter())};
			if(isNew) {
				junctionLinkTb.insert(key, values);
			}else {
				junctionLinkTb.alter(key, values);
			}
		}
	}

	/**
	 * Each port is keyed by element name and port number, for example "T1%2" for port 2 of "T1".
	 */
	private void savePort(boolean isNew) {
		for (Port port : element.getPorts()) {
			String key = element.getName() + "%" + port.getNumber();
			String[] values = new String[] { element.getName(), String.valueOf(port.getNumber()),
					String.valueOf(port.getCoordinate().getX()), String.valueOf(port.getCoordinate().getY()) };
			if(isNew) {
				portTb.insert(key, values);
			}else {
				portTb.alter(key, values);
			}
		}
	}
	
	/**
	 * The counter restarts at 0 for each link, so the stored position follows the list order. The
	 * second segment of link 1→2 in "T1" is keyed "T1%1%2%1", with its speed stored in km/h and
	 * its gradient unscaled.
	 */
	private void addGeometries() {
		for (Link link : element.getLinks()) {
			int count = 0;
			for (IGeometry geometry : link.getGeometries()) {
				String key = element.getName() + "%" + link.getStartPort().getNumber() + "%" + link.getEndPort().getNumber() + "%" + count;
				String[] values = new String[] { element.getName(), String.valueOf(link.getStartPort().getNumber()),
						String.valueOf(link.getEndPort().getNumber()), String.valueOf(count),
						String.valueOf(geometry.getLength().getMeter()), String.valueOf(geometry.getCurvature()),
						String.valueOf(geometry.getGradient()), String.valueOf(geometry.getMaxVelocity().getKilometerPerHour())};
				geometriesTb.insert(key, values);
				count++;
			}
		}
	}
}
