/*
 * JavaFX controller for editing the station borders and main signals of one chosen station and for
 * listing and exporting routes as block sections. loadData receives the service facade, a
 * directory path and the parser, and opens one CSV table for borders and one for signals in that
 * directory. Choosing a station fires a listener that refreshes the combo boxes and both tables.
 * Selecting a table row fills the edit fields, and each element or track combo rebuilds its link
 * combo, which in turn sets a distance hint. The save handlers store new objects through the
 * service layer and mirror every save into the matching CSV file, keyed by name. initialize wires
 * the listeners, and loadData must run before any handler, because every handler uses the service,
 * path or CSV fields it sets.
 */
package railview.editor.infrastructure;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.List;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.util.Callback;

import cymenia.infrastructure.dto.Station;
import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.element.dto.Link;
import cymenia.infrastructure.element.dto.RelativePosition;
import cymenia.infrastructure.element.dto.Track;
import cymenia.infrastructure.object.dto.StationBorder;
import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.infrastructure.service.IInfrastructureServiceUtility;
import cymenia.infrastructure.signalling.dto.AbstractSignal;
import cymenia.infrastructure.signalling.dto.MainSignal;
import cymenia.infrastructure.signalling.dto.OperationalPointMainSignal;
import cymenia.infrastructure.signalling.dto.Route;
import cymenia.parser.coremodel.infrastructure.InfrastructureParser;
import cymenia.units.Length;
import cymenia.util.CrudCSV;

public class ObjectEditorPaneController {

	//to communicate with the service layer
	private IInfrastructureServiceUtility serviceUtility;
	/**
	 * Directory of the CSV files; each file name is appended to it after a "/".
	 */
	private String path = null;
	//infrastructure parser
	private InfrastructureParser parser;
	/**
	 * CSV mirror of the station borders, with rows keyed by border name.
	 */
	private CrudCSV borderTb;
	/**
	 * CSV mirror of the main signals, with rows keyed by signal name.
	 */
	private CrudCSV signalTb;
	
	//current parent station
		private Station station;
	//the currently selected station border 
	private StationBorder border;
	//the currently selected signal
	private MainSignal signal;
	
	//views elements to manage borders and signals
	@FXML
	private TableView<StationBorder> borderTableView;
	@FXML
	private TableView<MainSignal> signalTableView;
	@FXML
	private TableView<Route> routeTableView;
	@FXML
	private ComboBox<Station> stationCombo;
	@FXML
	private ComboBox<InfrastructureElement> bElementCombo;
	@FXML
	private ComboBox<Track> sTrackCombo;
	@FXML
	private ComboBox<Link> bLinkCombo;
	@FXML
	private ComboBox<Link> sLinkCombo;
	@FXML
	private TextField bNameText;
	@FXML
	private TextField sNameText;
	@FXML
	private TextField bDistanceText;
	@FXML
	private TextField sDistanceText;
	@FXML
	private CheckBox isStopCB;
	@FXML
	private Label bDistLabel;
	@FXML
	private Label sDistLabel;
	

	/**
	 * Fetches the data from the service interface to display them
	 * 
	 * @param serviceUtility interface communicating with the service layer
	 */
	void loadData(IInfrastructureServiceUtility serviceUtility, String path, InfrastructureParser parser) {
			this.serviceUtility = serviceUtility;
			
			this.path =path;
			this.parser = parser;
			// Both files use ";" as the field separator.
			borderTb = new CrudCSV(this.path + "/station_boundary.csv",";");
			signalTb = new CrudCSV(this.path + "/signal.csv",";");
			// On the first call no station is chosen yet, so this does nothing; the tables are
			// filled when selectFirst below fires the station listener installed in initialize.
			updateBorderTableView();
			stationCombo.getItems().addAll(this.serviceUtility.getNetworkService().allStations());
			stationCombo.getSelectionModel().selectFirst();
			// Routes are loaded once here; onGenerateBlockSections later replaces this list.
			routeTableView.getItems().addAll(this.serviceUtility.getSignallingService().findAllRoutes());
	}
	
	/**
	 * updates the station combo box while it respects the currently selected station
	 */
	void cascadeUpdateStationsInPane() {
		stationCombo.getItems().clear();
		stationCombo.getItems().addAll(serviceUtility.getNetworkService().allStations());
		// A station that still exists stays selected; otherwise station, border and signal are all
		// dropped, so the pane keeps no selection from a station that is gone.
		if (station!=null) {
			if (stationCombo.getItems().contains(station)) {
				stationCombo.getSelectionModel().select(station);
			} else {
				stationCombo.getSelectionModel().select(null);
				station = null;
				border = null;
				signal = null;
			}
		}
		
	}
	
	/** 
	 * updates the infrastructure element combo box while it respects the currently selected station 
	 * @param element the element from the anchor pane
	 */
	void cascadeUpdateElementsInPane( InfrastructureElement element) {
		// Only a change to an element of the station shown refreshes the combos; the element's
		// station must be non-null for equals to be called.
		if (station!=null && element!=null && element.getStation().equals(station)) {
			updateComboForStation();
		}
	}
	
	/** 
	 * updates the combo boxes in the object editor pane while it respects the currently selected station 
	 */
	void updateComboForStation() {
		// Both combos are cleared first, so with no station chosen they stay empty.
		bElementCombo.getItems().clear();
		sTrackCombo.getItems().clear();
		if (station != null) {
			bElementCombo.getItems().addAll(serviceUtility.getInfrastructureElementService().findElementsByStation(station));
			if (border != null) {	
				// The border's element is reselected only if it still belongs to this station.
				if(bElementCombo.getItems().contains(border.getElement())) {
					bElementCombo.getSelectionModel().select(border.getElement());	
				}
			}
			// Queries the station's elements again and keeps only the tracks, because a signal can
			// only be placed on a track.
			for (InfrastructureElement element : serviceUtility.getInfrastructureElementService().findElementsByStation(station)) {
				if (element instanceof Track) {
					sTrackCombo.getItems().add((Track) element);
				}
			}
			if (signal != null) {
				if (sTrackCombo.getItems().contains(signal.getElement())) {
					sTrackCombo.getSelectionModel().select((Track) signal.getElement());
				}
			}
		}
	}
	
	
	/**
	 * Called once the FXML fields are injected; it installs every listener and table column but
	 * loads no data.
	 */
	public void initialize() {
		//selection listener for stations to update combo box and signal/border table view;
	stationCombo.valueProperty().addListener(new ChangeListener<Station>() {
		@Override
		public void changed(ObservableValue ov, Station oldStation, Station newStation) { 
			// The combos are refreshed before the tables so they already hold the station's
			// elements when the table selection listeners select into them.
			station = newStation;
			updateComboForStation();
			updateBorderTableView();
			updateSignalTableView();
		}
	});
		
	//station border table view
	
	TableColumn<StationBorder,String> bNameColumn = new TableColumn<>("Name");
	// Each cell value is wrapped in a new read-only property built from a plain getter, so a later
	// change to the border only shows after the table items are rebuilt.
	bNameColumn.setCellValueFactory(new Callback< TableColumn.CellDataFeatures<StationBorder,String>,ObservableValue<String>>() {
		@Override
		public ObservableValue<String> call(TableColumn.CellDataFeatures<StationBorder,String> cellData) {
			return new ReadOnlyObjectWrapper<String>(cellData.getValue().getName());
		}
		
	});
	
	TableColumn<StationBorder,String> bElemNameColumn = new TableColumn<>("Element Name");
	bElemNameColumn.setCellValueFactory(new Callback< TableColumn.CellDataFeatures<StationBorder,String>,ObservableValue<String>>() {
		@Override
		public ObservableValue<String> call(TableColumn.CellDataFeatures<StationBorder, String> cellData) {
			return new ReadOnlyObjectWrapper<String>(cellData.getValue().getElement().getName());
		}
		
	});

	TableColumn<StationBorder,String> bLinkColumn = new TableColumn<>("Link");
	bLinkColumn.setCellValueFactory(new Callback< TableColumn.CellDataFeatures<StationBorder,String>,ObservableValue<String>>() {
		@Override
		public ObservableValue<String> call(TableColumn.CellDataFeatures<StationBorder,String> cellData) {
			// Only the first position of a border is shown; the border must have at least one.
			RelativePosition pos = cellData.getValue().getPositions().get(0);
			return new ReadOnlyObjectWrapper<String>(pos.getLink().toString());
		}
		
	});
	  
	TableColumn<StationBorder,String> bDistanceColumn = new TableColumn<>("Distance");
	bDistanceColumn.setCellValueFactory(new Callback< TableColumn.CellDataFeatures<StationBorder,String>,ObservableValue<String>>() {
		@Override
		public ObservableValue<String> call(TableColumn.CellDataFeatures<StationBorder,String> cellData) {
			RelativePosition pos = cellData.getValue().getPositions().get(0);
			return new ReadOnlyObjectWrapper<String>(pos.getDistance().toString());
		}
		
	});
	  
	borderTableView.getColumns().addAll(bNameColumn,bElemNameColumn,bLinkColumn,bDistanceColumn);
  
	 //select station border from table view
	borderTableView.getSelectionModel().getSelectedItems().addListener(new ListChangeListener<StationBorder>() {
		@Override
		public void onChanged(Change<? extends StationBorder> c) {
			// When the selection becomes empty the edit fields keep their last values.
			if (c.getList().size()>0) {
				border = c.getList().get(0);
				bNameText.setText(border==null?"":border.getName());
				if (border != null) {
					bElementCombo.getSelectionModel().select(border.getElement());
					// Selecting the element already fires its listener, which rebuilds the link
					// list and picks this same link; this line sets the link again.
					bLinkCombo.getSelectionModel().select(border.getPositions().get(0).getLink());
				} else {
					bElementCombo.getSelectionModel().selectFirst();
				}
				// The distance is shown as a bare number of meters, the form onSaveBorder reads
				// back with Double.valueOf.
				bDistanceText.setText(border==null?"":String.valueOf(border.getPositions().get(0).getDistance().getMeter()));
			}
		}
	});
  
	//add listener to the element combo box to update related link combo
	bElementCombo.valueProperty().addListener(new ChangeListener<InfrastructureElement>() {
		@Override
			public void changed(ObservableValue ov, InfrastructureElement oldElem, InfrastructureElement newElem) {
			// The link list is rebuilt on each element change; a null element leaves it empty.
			bLinkCombo.getItems().clear();
			if (newElem != null) {
				bLinkCombo.getItems().addAll(newElem.getLinks());
				// Re-choosing the border's own element keeps its stored link; any other element
				// starts at its first link.
				if (border!=null && newElem.equals(border.getElement())) {
					bLinkCombo.getSelectionModel().select(border.getPositions().get(0).getLink());
				} else {
					bLinkCombo.getSelectionModel().selectFirst();
				}
			}
		}
	});
  
	//create listener for the link combo to change distance label
	bLinkCombo.valueProperty().addListener(new ChangeListener<Link>() {
		@Override
		public void changed(ObservableValue ov, Link oldLink, Link newLink) {
			// The total length of the link is shown as an upper bound for the distance, as text
			// only; with no link the label falls back to the plain unit.
			bDistLabel.setText(newLink==null?"Distance [m]":"Distance <= " + newLink.getTotalLength().toString());
		}
	});
  
	//Main Signal table view
	TableColumn<MainSignal,String> sNameColumn = new TableColumn<>("Name");
	sNameColumn.setCellValueFactory(new Callback< TableColumn.CellDataFeatures<MainSignal,String>,ObservableValue<String>>() {
		@Override
		public ObservableValue<String> call(TableColumn.CellDataFeatures<MainSignal,String> cellData) {
			return new ReadOnlyObjectWrapper<String>(cellData.getValue().getName());
		}
			
	});
		
	TableColumn<MainSignal,String> sElemNameColumn = new TableColumn<>("Element Name");
	sElemNameColumn.setCellValueFactory(new Callback< TableColumn.CellDataFeatures<MainSignal,String>,ObservableValue<String>>() {
		@Override
		public ObservableValue<String> call(TableColumn.CellDataFeatures<MainSignal, String> cellData) {
			return new ReadOnlyObjectWrapper<String>(cellData.getValue().getElement().getName());
		}
			
	});

	TableColumn<MainSignal,String> sLinkColumn = new TableColumn<>("Link");
	sLinkColumn.setCellValueFactory(new Callback< TableColumn.CellDataFeatures<MainSignal,String>,ObservableValue<String>>() {
		@Override
		public ObservableValue<String> call(TableColumn.CellDataFeatures<MainSignal,String> cellData) {
			return new ReadOnlyObjectWrapper<String>(cellData.getValue().getPositions().get(0).getLink().toString());
		}
			
	});
		  
	TableColumn<MainSignal,String> sDistanceColumn = new TableColumn<>("Distance");
	sDistanceColumn.setCellValueFactory(new Callback< TableColumn.CellDataFeatures<MainSignal,String>,ObservableValue<String>>() {
		@Override
		public ObservableValue<String> call(TableColumn.CellDataFeatures<MainSignal,String> cellData) {
			return new ReadOnlyObjectWrapper<String>(cellData.getValue().getPositions().get(0).getDistance().toString());
		}
			
	});
	
	TableColumn<MainSignal,String> sStopColumn = new TableColumn<>("Is Stop");
	sStopColumn.setCellValueFactory(new Callback< TableColumn.CellDataFeatures<MainSignal,String>,ObservableValue<String>>() {
		@Override
		public ObservableValue<String> call(TableColumn.CellDataFeatures<MainSignal,String> cellData) {
			// A signal counts as a stop exactly when it is an OperationalPointMainSignal, so the
			// column shows "true" or "false".
			return new ReadOnlyObjectWrapper<String>(String.valueOf(cellData.getValue() instanceof OperationalPointMainSignal));
		}
		
	});
	
	// Mirrors the border selection listener for signals, and also sets the stop check box.
	signalTableView.getSelectionModel().getSelectedItems().addListener(new ListChangeListener<MainSignal>() {
		@Override
		public void onChanged(Change<? extends MainSignal> c) {
			if (c.getList().size()>0) {
				signal = c.getList().get(0);
				sNameText.setText(signal==null?"":signal.getName());
				if (signal != null) {
					// The cast expects each signal's element to be a track, matching the
					// track-only combo.
					sTrackCombo.getSelectionModel().select((Track)signal.getElement());
					sLinkCombo.getSelectionModel().select(signal.getPositions().get(0).getLink());
				} else {
					sTrackCombo.getSelectionModel().selectFirst();
				}
				sDistanceText.setText(signal==null?"":String.valueOf(signal.getPositions().get(0).getDistance().getMeter()));
				// The check box reflects the signal's subtype, the same test as the "Is Stop"
				// column.
				isStopCB.setSelected(signal==null?false:signal instanceof OperationalPointMainSignal);
			}
		}
	});
	
	//add listener to the track combo box to update related link combo
	sTrackCombo.valueProperty().addListener(new ChangeListener<Track>() {
		@Override
		public void changed(ObservableValue ov, Track oldTrack, Track newTrack) {
			sLinkCombo.getItems().clear();
			if (newTrack != null) {
				sLinkCombo.getItems().addAll(newTrack.getLinks());
				// As with borders, keeps the signal's own link when its own track is chosen, else
				// the first link.
				if (signal!=null && newTrack.equals(signal.getElement())) {
					sLinkCombo.getSelectionModel().select(signal.getPositions().get(0).getLink());
				} else {
					sLinkCombo.getSelectionModel().selectFirst();
				}
			}
		}
	});
	
	//create listener for the link combo to change distance label
	sLinkCombo.valueProperty().addListener(new ChangeListener<Link>() {
		@Override
		public void changed(ObservableValue ov, Link oldLink, Link newLink) {
			sDistLabel.setText(newLink==null?"Distance [m]":"Distance <= " + newLink.getTotalLength().toString());
		}
	});
	
	// Column order in this call is the display order.
	signalTableView.getColumns().addAll(sNameColumn,sElemNameColumn, sLinkColumn, sDistanceColumn, sStopColumn);
	
	
	
	//block section table view
	TableColumn<Route,String> rNameColumn = new TableColumn<>("Block Section");
	rNameColumn.setCellValueFactory(new Callback< TableColumn.CellDataFeatures<Route,String>,ObservableValue<String>>() {
		@Override
		public ObservableValue<String> call(TableColumn.CellDataFeatures<Route,String> cellData) {
			return new ReadOnlyObjectWrapper<String>(cellData.getValue().toString());
		}
		
	});
	
	TableColumn<Route,String> rStartColumn = new TableColumn<>("Start");
	rStartColumn.setCellValueFactory(new Callback< TableColumn.CellDataFeatures<Route,String>,ObservableValue<String>>() {
		@Override
		public ObservableValue<String> call(TableColumn.CellDataFeatures<Route, String> cellData) {
			// The start and end signals are cast to MainSignal only to read their names.
			return new ReadOnlyObjectWrapper<String>(((MainSignal) cellData.getValue().getStartSignal()).getName());
		}
		
	});

	TableColumn<Route,String> rEndColumn = new TableColumn<>("End");
	rEndColumn.setCellValueFactory(new Callback< TableColumn.CellDataFeatures<Route,String>,ObservableValue<String>>() {
		@Override
		public ObservableValue<String> call(TableColumn.CellDataFeatures<Route,String> cellData) {
			return new ReadOnlyObjectWrapper<String>(((MainSignal) cellData.getValue().getEndSignal()).getName());
		}
		
	});
	  
	TableColumn<Route,String> rLengthColumn = new TableColumn<>("Length");
	rLengthColumn.setCellValueFactory(new Callback< TableColumn.CellDataFeatures<Route,String>,ObservableValue<String>>() {
		@Override
		public ObservableValue<String> call(TableColumn.CellDataFeatures<Route,String> cellData) {
			// Route length is taken from its path.
			return new ReadOnlyObjectWrapper<String>(cellData.getValue().getPath().getLength().toString());
		}
		
	});
	  
	routeTableView.getColumns().addAll(rNameColumn,rStartColumn,rEndColumn,rLengthColumn);

	}
	
	/**
	 * Does nothing while no station is chosen, so the table keeps its old rows.
	 */
	private void updateBorderTableView() {
		if (station!=null) {
			borderTableView.getItems().removeAll(borderTableView.getItems());
			borderTableView.getItems().addAll(serviceUtility.getNetworkService().findStationBordersByStation(station));
			// The current border stays selected if the new list holds it; otherwise the first row
			// is picked. Switching from station A to B, A's border is absent, so B's first border
			// becomes selected and fills the fields. An empty list leaves nothing selected.
			if (border!=null && borderTableView.getItems().contains(border) ) {
				borderTableView.getSelectionModel().select(border);
			} else {
				borderTableView.getSelectionModel().selectFirst();
			}
		}
	}
	
	private void updateSignalTableView() {
		if (station!=null) {
			signalTableView.getItems().clear();
			// Signals are collected element by element, so rows appear grouped in the order the
			// service returns the elements.
			for (InfrastructureElement element : serviceUtility.getInfrastructureElementService().findElementsByStation(station)) {
				signalTableView.getItems().addAll(serviceUtility.getSignallingService().findMainSignalsByElement(element));
			}
			if (signal!=null && signalTableView.getItems().contains(signal) ) {
				signalTableView.getSelectionModel().select(signal);
			} else {
				signalTableView.getSelectionModel().selectFirst();
			}
		}
	}

	/** 
	 * acts according to the 'new border' button in the station border table view
	 */ 
	@FXML 
	private void onNewBorder() {
		// A null border tells onSaveBorder that the next save inserts a new border.
		border = null;
		bNameText.setDisable(false);
		bElementCombo.setDisable(false);
		bLinkCombo.setDisable(false);
		bDistanceText.setDisable(false);
		bNameText.setText("");
		// Selecting the first element fires the element listener, which fills the links and picks
		// the first one, which in turn updates the distance label.
		bElementCombo.getSelectionModel().selectFirst();
		// bLinkCombo listener should be called now
		bDistanceText.setText("");
	}
	
	/** 
	 * acts according to the 'delete border' button in the station border table view
	 */ 
	@FXML 
	private void onDeleteBorder() {
		if (border != null) {
			// The CSV row is removed by the border's name before the service removal.
			borderTb.delete(border.getName());
		}
		serviceUtility.getNetworkService().removeStationBorder(border);
		border = null;
		// Rebuilding the table with border null selects the first remaining border.
		updateBorderTableView();
	}
		
	/** 
	 * acts according to the 'save border' button in the station border table view
	 */ 
	@FXML
	private void onSaveBorder() {

		// The distance text is parsed as meters, so "120.5" becomes 120.5 m; empty or non-numeric
		// text makes Double.valueOf throw NumberFormatException before anything changes.
		RelativePosition pos = RelativePosition.create(bLinkCombo.getSelectionModel().getSelectedItem(), 
                                      Length.fromMeter(Double.valueOf(bDistanceText.getText())));
		boolean isNew = false;
		if (border == null) {
			// The name is read from the text field only for a new border; an existing border keeps
			// its name, and the field is disabled after saving.
			border = StationBorder.createStationBorder(null, station, pos);
			border.setName(bNameText.getText());
		} else {
			border.setPosition(pos);
		}
			
		bNameText.setDisable(true);
			
		// A null id means the border was never stored; the stored object returned by the service
		// replaces the local one and is added and selected in the table.
		if (border.getId() == null) {
			//insertion of object
			border = serviceUtility.getNetworkService().storeStationBorder(border);
			borderTableView.getItems().add(border);
			borderTableView.getSelectionModel().select(border);
			isNew = true;
		}
				
		// One row holds name, element name, the start and end port numbers of the link, and the
		// distance in meters, five values in all.
		String[] values = {border.getName(), border.getElement().getName(), String.valueOf(pos.getLink().getStartPort().getNumber()),
							String.valueOf(pos.getLink().getEndPort().getNumber()), String.valueOf(pos.getDistance().getMeter())};
			
		// Because a saved border's name never changes, the key used by alter matches the row
		// written by insert.
		if (isNew) {
			borderTb.insert(border.getName(), values);
		} else {
			
			borderTb.alter(border.getName(), values);
		}				
	}
	
	/** 
	 * acts according to the 'new signal' button in the signal table view
	 */ 
	@FXML 
	private void onNewSignal() {
		// A null signal tells onSaveSignal that the next save creates a new signal.
		signal = null;
		sNameText.setDisable(false);
		sTrackCombo.setDisable(false);
		sLinkCombo.setDisable(false);
		sDistanceText.setDisable(false);
		isStopCB.setDisable(false);
		sNameText.setText("");
		// Selecting the first track fires the track listener, which fills the links and picks the
		// first one.
		sTrackCombo.getSelectionModel().selectFirst();
		// sLinkCombo listener should be called now
		sDistanceText.setText("");
		// New signals start as non-stop signals unless the box is ticked.
		isStopCB.setSelected(false);
	}
	
	/** 
	 * acts according to the 'delete signal' button in the signal table view
	 */ 
	@FXML 
	private void onDeleteSignal() {
		// The CSV row is removed by the signal's name before the service removal.
		if (signal!=null) {
			signalTb.delete(signal.getName());
		}
		serviceUtility.getSignallingService().removeSigal(signal);
		signal = null;
		updateSignalTableView();
	}
		
	/** 
	 * acts according to the 'save signal' button in the signal table view
	 */
	@FXML
	private void onSaveSignal() {
		// Parsed the same way as a border distance; invalid text throws before any state changes.
		RelativePosition pos = RelativePosition.create(sLinkCombo.getSelectionModel().getSelectedItem(), 
	                               Length.fromMeter(Double.valueOf(sDistanceText.getText())));
		boolean isNew = false;
		
		if(signal==null) {
			// The subtype is fixed at creation: a ticked box makes an OperationalPointMainSignal
			// that is given the selected track's name, otherwise a main signal built by
			// AbstractSignal.createSignal. An existing signal only gets its new position, and the
			// check box is disabled after saving.
			signal = isStopCB.isSelected()?
			          new OperationalPointMainSignal(null,sTrackCombo.getSelectionModel().getSelectedItem().getName(),pos)
			                                                                :(MainSignal) AbstractSignal.createSignal(null, pos,1);
			signal.setName(sNameText.getText());
		} else {
			signal.setPosition(pos);
		}
			
		sNameText.setDisable(true);
		isStopCB.setDisable(true);
			
		// An unsaved signal is stored, and the returned instance replaces the local one before it
		// is added to the table and selected.
		if (signal.getId() == null) {
			//insertion of object
			signal = (MainSignal) serviceUtility.getSignallingService().storeSignal(signal);
			signalTableView.getItems().add(signal);
			signalTableView.getSelectionModel().select(signal);
			isNew = true;
		}
								
		// Seven values: name, element name, the name again, the start and end port numbers, the
		// distance in meters, and "1" for a stop signal or "0" otherwise.
		String[] values = {signal.getName(), signal.getElement().getName(),signal.getName(), String.valueOf(pos.getLink().getStartPort().getNumber()),
							String.valueOf(pos.getLink().getEndPort().getNumber()), String.valueOf(pos.getDistance().getMeter()),signal instanceof OperationalPointMainSignal?"1":"0"};
			
		if (isNew) {
			signalTb.insert(signal.getName(), values);
		} else {
					
			signalTb.alter(signal.getName(), values);
		}	
			
	}
	@FXML
	public void onGenerateBlockSections() {
		// The table shows the parser's freshly generated routes in place of the previous list.
		List<Route> routes = parser.generateBlockSections();
		routeTableView.getItems().clear();
		routeTableView.getItems().addAll(routes);
	}
	@FXML
	public void onSaveBlockSections() {
		try {
			// Opening with append false truncates the file and writes only the header, so every
			// save rebuilds the block sections from scratch.
			Writer fileWriter = new FileWriter(path + "/block_section.csv",false);
			fileWriter.write("Start_Signal;End_Signal;Segment;Element;Start_Port;End_Port;Start_Distance;End_Distance");
			fileWriter.close();
		} catch (IOException e) {
			// On an IOException the trace is printed and the method goes on to write the rows.
			e.printStackTrace();
		}
		

		CrudCSV blockTb = new CrudCSV(path + "/block_section.csv",";",3);
		// Rows come from the routes held by the signalling service, not from the table contents.
		for (Route route : serviceUtility.getSignallingService().findAllRoutes()) {
			// The segment index restarts at zero for each route and counts its path edges in
			// order.
			int index = 0;
			for (LinkEdge edge : route.getPath().getEdges()) {
				// composite key: start signal, end signal and segment index
				String key =((MainSignal)route.getStartSignal()).getName() + "%" + ((MainSignal)route.getEndSignal()).getName() + "%" + String.valueOf(index);
				// Each row holds both signal names, the segment index, the element of the edge's
				// link, its port numbers, and the start and end distances in meters.
				String[] values = {((MainSignal)route.getStartSignal()).getName(),((MainSignal)route.getEndSignal()).getName(),String.valueOf(index),edge.getLink().getInfrastructureElement().getName(),
						String.valueOf(edge.getLink().getStartPort().getNumber()),String.valueOf(edge.getLink().getEndPort().getNumber()),String.valueOf(edge.getStartPosition().getDistance().getMeter()),
						String.valueOf(edge.getEndPosition().getDistance().getMeter())};
					blockTb.insert(key, values);
				
				index++;
			}
		}
	}
}
