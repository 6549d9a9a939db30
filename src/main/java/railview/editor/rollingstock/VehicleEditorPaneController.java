/*
 * Lists every vehicle definition from the rolling-stock service and shows details for the selected
 * vehicle. The details are its code and name, its tractive-effort segments and a force-by-velocity
 * chart. loadData refills the table and selects the first row. The selection listener then stores
 * vehicleDefinition and calls the attribute and traction updates, which in turn redraw the chart.
 * initialize must have built the columns, the listener and the chart first.
 */
package railview.editor.rollingstock;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart.Data;
import javafx.scene.chart.XYChart.Series;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.AnchorPane;

import cymenia.rollingstock.dto.TractiveEffect;
import cymenia.rollingstock.dto.VehicleDefinition;
import cymenia.rollingstock.service.ServiceUtility;

import railview.simulation.ui.data.TableProperty;
import railview.simulation.ui.utilities.DraggableChart;
import railview.simulation.ui.utilities.TableViewAttributes;
import railview.simulation.ui.utilities.Zoom;

public class VehicleEditorPaneController {

	private ServiceUtility serviceUtility;

	private String path;

	private VehicleDefinition vehicleDefinition;

	@FXML
	private TableView<VehicleDefinition> vehicleTableView;
	@FXML
	private TableView<TableProperty> vehicleAttributeTableView;
	@FXML
	private TableView<TractiveEffect> tractionTableView;
	@FXML
	private AnchorPane tractionPane;

	private DraggableChart<Number, Number> velocityForceChart;

	/**
	 * Called by the parent controller after parsing; selecting the first row afterwards is what
	 * draws the details.
	 */
	void loadData(ServiceUtility serviceUtility, String path) {
		this.serviceUtility = serviceUtility;
		this.path = path;

		updateVehicleTableView();
	}

	public void initialize() {
		TableColumn<VehicleDefinition, String> codeColumn = new TableColumn<>("Code");
		codeColumn.setCellValueFactory(new PropertyValueFactory<VehicleDefinition, String>("code"));
		TableColumn<VehicleDefinition, String> nameColumn = new TableColumn<>("Name");
		nameColumn.setCellValueFactory(new PropertyValueFactory<VehicleDefinition, String>("name"));
		TableColumn<VehicleDefinition, String> lengthColumn = new TableColumn<>("Length");
		lengthColumn.setCellValueFactory(new PropertyValueFactory<VehicleDefinition, String>("length"));
		TableColumn<VehicleDefinition, String> massColumn = new TableColumn<>("Mass");
		massColumn.setCellValueFactory(new PropertyValueFactory<VehicleDefinition, String>("totalMass"));
		TableColumn<VehicleDefinition, String> massFactorColumn = new TableColumn<>("Mass Factor");
		massFactorColumn.setCellValueFactory(new PropertyValueFactory<VehicleDefinition, String>("massFactor"));
		vehicleTableView.getColumns().addAll(codeColumn, nameColumn, lengthColumn, massColumn, massFactorColumn);
		// Only a non-empty selection is handled, so clearing the items keeps the previous vehicle
		// on screen until a new row is selected.
		vehicleTableView.getSelectionModel().getSelectedItems()
				.addListener(new ListChangeListener<VehicleDefinition>() {
					@Override
					public void onChanged(Change<? extends VehicleDefinition> change) {
						if (change.getList().size() > 0) {
							vehicleDefinition = change.getList().get(0);
							updateVehicleAttributes();
							updateTractiveEffects();
						}
					}
				});

		TableViewAttributes.initAttributesTableView(vehicleAttributeTableView);

		// PropertyValueFactory finds each value by its property name, so these strings must match
		// the TractiveEffect accessors.
		TableColumn<TractiveEffect, String> sVelocitydColumn = new TableColumn<>("Start Velocity");
		sVelocitydColumn.setCellValueFactory(new PropertyValueFactory<TractiveEffect, String>("startV"));
		TableColumn<TractiveEffect, String> eVelocitydColumn = new TableColumn<>("End Velocity");
		eVelocitydColumn.setCellValueFactory(new PropertyValueFactory<TractiveEffect, String>("endV"));
		TableColumn<TractiveEffect, String> sForceColumn = new TableColumn<>("Start Force");
		sForceColumn.setCellValueFactory(new PropertyValueFactory<TractiveEffect, String>("startF"));
		TableColumn<TractiveEffect, String> eForceColumn = new TableColumn<>("End Force");
		eForceColumn.setCellValueFactory(new PropertyValueFactory<TractiveEffect, String>("endF"));
		tractionTableView.getColumns().addAll(sVelocitydColumn, eVelocitydColumn, sForceColumn, eForceColumn);

		velocityForceChart = new DraggableChart<>(new NumberAxis(), new NumberAxis());
		initiateChart(velocityForceChart, tractionPane);
	}

	/**
	 * Animation and symbols are off so redraws appear at once. Zero anchors make the chart fill
	 * the pane.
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

	private void updateVehicleTableView() {
		vehicleTableView.getItems().clear();
		vehicleTableView.getItems().addAll(serviceUtility.getRollingStockService().findAllVehicleDefinitions());
		// On an empty list no row is selected and the listener does not fire, so the details keep
		// their previous content.
		vehicleTableView.getSelectionModel().selectFirst();
	}

	private void updateVehicleAttributes() {
		// A fresh list replaces the rows each time instead of editing the old ones.
		ObservableList<TableProperty> observableVehicleDefList = FXCollections.observableArrayList();
		observableVehicleDefList.add(new TableProperty("Code", vehicleDefinition.getCode()));
		observableVehicleDefList.add(new TableProperty("Name", vehicleDefinition.getName()));
		vehicleAttributeTableView.setItems(observableVehicleDefList);
	}

	private void updateTractiveEffects() {
		if (vehicleDefinition != null) {
			tractionTableView.getItems().clear();
			tractionTableView.getItems().addAll(vehicleDefinition.getTractiveEfforts());
			drawTraction();
		}
	}

	/**
	 * Draws the effort curve as one polyline: the first segment's start point, then each segment's
	 * end point. Segments (0–40 km/h, 250000→250000 N) and (40–80, 250000→125000 N) give (0,
	 * 250000), (40, 250000) and (80, 125000). Start points of later segments are not plotted.
	 */
	private void drawTraction() {
		velocityForceChart.getData().clear();
		velocityForceChart.getXAxis().setAutoRanging(true);
		velocityForceChart.getYAxis().setAutoRanging(true);
		Series<Number, Number> velocityForceSeries = new Series<>();
		velocityForceSeries.setName("Force [N] by Velocity [km/h]");
		if (vehicleDefinition.getTractiveEfforts().size() > 0) {
			velocityForceSeries.getData().add(new Data<>(vehicleDefinition.getTractiveEfforts().get(0).getStartV().getKilometerPerHour(),
					vehicleDefinition.getTractiveEfforts().get(0).getStartF().getNewton()));
			for (TractiveEffect effect : vehicleDefinition.getTractiveEfforts()) {
				velocityForceSeries.getData().add(new Data<>(effect.getEndV().getKilometerPerHour(), effect.getEndF().getNewton()));
			}
		}

		// The series is added even with no data points, so the chart is cleared to an empty line.
		velocityForceChart.getData().add(velocityForceSeries);
	}
}
