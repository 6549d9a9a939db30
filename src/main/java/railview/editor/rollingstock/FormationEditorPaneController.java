/*
 * Lists the train definitions (formations) from the rolling-stock service and shows the selected
 * one's vehicles and resistance factors. It also plots, against velocity, the train's summed
 * tractive force and its running resistance. The parent controller calls loadData after initialize
 * has built the columns, the selection listener and the chart. Loading the table selects a row,
 * and the listener stores that row in trainDef. Then updateTrainDefDetail fills the fields and
 * table and calls drawTractionResistance. trainDef is the only state the detail and chart methods
 * share, and it outlives each reload of the table.
 */
package railview.editor.rollingstock;

import java.util.Map.Entry;
import java.util.TreeMap;

import javafx.collections.ListChangeListener;
import javafx.fxml.FXML;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart.Data;
import javafx.scene.chart.XYChart.Series;
import javafx.scene.control.ListView;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.AnchorPane;

import cymenia.rollingstock.dto.TractiveEffect;
import cymenia.rollingstock.dto.TrainDefinition;
import cymenia.rollingstock.dto.VehicleDefinition;
import cymenia.rollingstock.service.ServiceUtility;

import railview.simulation.ui.utilities.DraggableChart;
import railview.simulation.ui.utilities.Zoom;

public class FormationEditorPaneController {

	private ServiceUtility serviceUtility;

	private String path;

	private TrainDefinition trainDef;

	@FXML
	private TableView<TrainDefinition> formationTableView;
	@FXML
	private TableView<VehicleDefinition> vehicleTableView;
	@FXML
	private ListView<VehicleDefinition> vehicleListView;

	@FXML
	private TextField factorAText;
	@FXML
	private TextField factorBText;
	@FXML
	private TextField factorCText;

	@FXML
	private AnchorPane TRChantPane;
	private DraggableChart<Number, Number> TRChart;

	/**
	 * Entry point from the parent controller once the service holds parsed data; refilling the
	 * tables triggers a selection, which draws the detail for that row.
	 */
	void loadData(ServiceUtility serviceUtility, String path) {
		this.serviceUtility = serviceUtility;
		this.path = path;

		updateTrainDefTableView();
	}

	public void initialize() {
		TableColumn<TrainDefinition, String> codeColumn = new TableColumn<>("Code");
		codeColumn.setCellValueFactory(new PropertyValueFactory<TrainDefinition, String>("code"));
		TableColumn<TrainDefinition, String> descriptionColumn = new TableColumn<>("Description");
		descriptionColumn.setCellValueFactory(new PropertyValueFactory<TrainDefinition, String>("description"));
		TableColumn<TrainDefinition, String> classColumn = new TableColumn<>("TrainClass");
		classColumn.setCellValueFactory(new PropertyValueFactory<TrainDefinition, String>("trainClass"));
		formationTableView.getColumns().addAll(codeColumn, descriptionColumn, classColumn);
		// Acts only on a non-empty selection, so clearing the items leaves trainDef and the shown
		// detail unchanged until a new row is selected.
		formationTableView.getSelectionModel().getSelectedItems()
				.addListener(new ListChangeListener<TrainDefinition>() {
					@Override
					public void onChanged(Change<? extends TrainDefinition> change) {
						if (change.getList().size() > 0) {
							trainDef = change.getList().get(0);
							updateTrainDefDetail();
						}
					}
				});

		TableColumn<VehicleDefinition, String> vCodeColumn = new TableColumn<>("Code");
		vCodeColumn.setCellValueFactory(new PropertyValueFactory<>("code"));
		TableColumn<VehicleDefinition, String> vNameColumn = new TableColumn<>("Name");
		vNameColumn.setCellValueFactory(new PropertyValueFactory<>("name"));
		TableColumn<VehicleDefinition, String> lengthColumn = new TableColumn<>("Length");
		lengthColumn.setCellValueFactory(new PropertyValueFactory<>("length"));
		TableColumn<VehicleDefinition, String> massColumn = new TableColumn<>("Mass");
		massColumn.setCellValueFactory(new PropertyValueFactory<>("totalMass"));
		TableColumn<VehicleDefinition, String> massFactorColumn = new TableColumn<>("Mass Factor");
		massFactorColumn.setCellValueFactory(new PropertyValueFactory<>("massFactor"));
		vehicleTableView.getColumns().addAll(vCodeColumn, vNameColumn, lengthColumn, massColumn, massFactorColumn);

		TRChart = new DraggableChart<>(new NumberAxis(), new NumberAxis());
		initiateChart(TRChart, TRChantPane);
	}

	/**
	 * Animation and point symbols are off so each redraw shows plain lines at once. All four
	 * anchors at 0 make the chart fill the pane as it resizes.
	 */
	private void initiateChart(DraggableChart<Number, Number> chart, AnchorPane pane) {
		chart.setAnimated(false);
		chart.setCreateSymbols(false);
		pane.getChildren().add(chart);
		new Zoom(chart, pane);
		AnchorPane.setTopAnchor(chart, 0D);
		AnchorPane.setLeftAnchor(chart, 0D);
		AnchorPane.setRightAnchor(chart, 0D);
		AnchorPane.setBottomAnchor(chart, 0D);
	}

	private void updateTrainDefTableView() {
		// Clearing the items empties the selection without touching trainDef. The select call
		// below then either picks the remembered definition or the first row, and that fires the
		// listener to redraw the detail.
		formationTableView.getItems().clear();
		formationTableView.getItems().addAll(serviceUtility.getRollingStockService().findTrainDefinitionsByClass(null));
		vehicleListView.getItems().clear();
		vehicleListView.getItems().addAll(serviceUtility.getRollingStockService().findAllVehicleDefinitions());
		if (trainDef != null)
			formationTableView.getSelectionModel().select(trainDef);
		else
			formationTableView.getSelectionModel().selectFirst();
	}

	/**
	 * Fills the A, B and C resistance factors (A read in newtons) and the generated vehicle list,
	 * then redraws the chart from the same trainDef.
	 */
	private void updateTrainDefDetail() {
		vehicleTableView.getItems().clear();

		if (trainDef != null) {
			factorAText.setText(String.valueOf(trainDef.getResistanceCoefficient().getConstantFactor().getNewton()));
			factorBText.setText(String.valueOf(trainDef.getResistanceCoefficient().getLinearFactor()));
			factorCText.setText(String.valueOf(trainDef.getResistanceCoefficient().getQuadraticFactor()));
		}
		vehicleTableView.getItems().addAll(trainDef.generateVehicleDefinitions());
		drawTractionResistance();
	}

	/**
	 * Turning auto-ranging back on lets both axes refit to the new series after earlier zooming or
	 * dragging.
	 */
	private void drawTractionResistance() {
		TRChart.getData().clear();
		TRChart.getXAxis().setAutoRanging(true);
		TRChart.getYAxis().setAutoRanging(true);
		if (trainDef == null)
			return;

		Series<Number, Number> velocityForceSeries = new Series<>();
		velocityForceSeries.setName("Force [N] by Velocity [km/h]");
		Series<Number, Number> resistanceSeries = new Series<>();
		resistanceSeries.setName("Resistance [N] by Velocity [km/h]");
		// The resistance curve always begins at the origin, whatever factor A is. Its other points
		// follow the velocities of the traction breakpoints.
		resistanceSeries.getData().add(new Data<>(0, 0));

		// Tractive force of all vehicles summed per velocity: at every vehicle's breakpoints, in ascending order
		TreeMap<Double, Double> tractionMap = new TreeMap<>();
		// Resistance at velocity v in km/h is A + B·v + C·v².
		double factorA = trainDef.getResistanceCoefficient().getConstantFactor().getNewton();
		double factorB = trainDef.getResistanceCoefficient().getLinearFactor();
		double factorC = trainDef.getResistanceCoefficient().getQuadraticFactor();
		// The first pass collects breakpoints: each vehicle's first start velocity plus every
		// segment's end velocity, all with force 0. The TreeMap keeps them sorted and merges
		// duplicate velocities. A vehicle without tractive efforts adds no keys.
		for (VehicleDefinition vehicleDef : trainDef.generateVehicleDefinitions()) {
			if (vehicleDef.getTractiveEfforts().size() > 0) {
				double key = vehicleDef.getTractiveEfforts().get(0).getStartV().getKilometerPerHour();
				tractionMap.put(key, 0.0);
				for (TractiveEffect effect : vehicleDef.getTractiveEfforts()) {
					key = effect.getEndV().getKilometerPerHour();
					tractionMap.put(key, 0.0);
				}
			}
		}
		// each vehicle's force on the line between its breakpoints around the velocity
		for (VehicleDefinition vehicleDef : trainDef.generateVehicleDefinitions()) {
			// For each breakpoint, a vehicle adds the force of its first segment whose velocity
			// range contains it. A vehicle whose segments don't cover the velocity adds nothing.
			for (Entry<Double, Double> entry : tractionMap.entrySet()) {
				for (TractiveEffect effect : vehicleDef.getTractiveEfforts()) {
					double v1 = effect.getStartV().getKilometerPerHour();
					double v2 = effect.getEndV().getKilometerPerHour();
					// Example: a segment from 40 to 80 km/h, with force falling from 200000 N to
					// 100000 N, gives 200000 + (100000 − 200000)·(60 − 40)/(80 − 40) = 150000 N at
					// 60 km/h. A zero-width segment gives its start force. The break stops a
					// shared boundary from being counted twice.
					if (entry.getKey() >= v1 && entry.getKey() <= v2) {
						entry.setValue(entry.getValue() + effect.getStartF().getNewton() + (v2 > v1
								? (effect.getEndF().getNewton() - effect.getStartF().getNewton()) * (entry.getKey() - v1) / (v2 - v1) : 0));
						break;
					}
				}
			}
		}

		// Both series use the same sorted velocities. With A=1000, B=10 and C=0.5, the point at 60
		// km/h is 1000 + 600 + 1800 = 3400 N.
		for (Entry<Double, Double> entry : tractionMap.entrySet()) {
			velocityForceSeries.getData().add(new Data<>(entry.getKey(), entry.getValue()));
			resistanceSeries.getData().add(new Data<>(entry.getKey(), factorA + factorB * entry.getKey() + factorC * entry.getKey() * entry.getKey()));
		}

		TRChart.getData().add(velocityForceSeries);
		TRChart.getData().add(resistanceSeries);
	}
}
