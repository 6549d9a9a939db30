/*
 * Turns a mouse drag over the pane into a zoom of both numeric chart axes. A press records the
 * start point, a drag grows a translucent rectangle from it, and a release zooms to that rectangle
 * when it is large enough and then clears the start point. A double click hands both axes back to
 * auto-ranging.
 */
package railview.simulation.ui.utilities;

import javafx.geometry.Point2D;
import javafx.scene.chart.ValueAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

/**
 * zooms a chart in the pane holding it: dragging the mouse over the chart draws the range to zoom into, a double
 * click fits the axes to the data again.
 */
public class Zoom {

	private final XYChart<Number, Number> chart;

	private final Pane pane;

	private final Rectangle zoomRect = new Rectangle();

	private Point2D start;

	public Zoom(XYChart<Number, Number> chart, Pane pane) {
		this.chart = chart;
		this.pane = pane;
		// Unmanaged so the pane's layout leaves the rectangle where the drag handler puts it, and
		// mouse-transparent so it never takes the events that draw it.
		zoomRect.setManaged(false);
		zoomRect.setMouseTransparent(true);
		zoomRect.setVisible(false);
		zoomRect.setFill(Color.LIGHTSEAGREEN.deriveColor(0, 1, 1, 0.4));
		pane.getChildren().add(zoomRect);

		pane.setOnMousePressed(event -> {
			start = new Point2D(event.getX(), event.getY());
			zoomRect.setWidth(0);
			zoomRect.setHeight(0);
		});
		pane.setOnMouseDragged(event -> {
			if (start == null)
				return;
			zoomRect.setX(Math.min(start.getX(), event.getX()));
			zoomRect.setY(Math.min(start.getY(), event.getY()));
			zoomRect.setWidth(Math.abs(event.getX() - start.getX()));
			zoomRect.setHeight(Math.abs(event.getY() - start.getY()));
			zoomRect.setVisible(true);
		});
		pane.setOnMouseReleased(event -> {
			// A rectangle of 5 pixels or less on either side counts as a click, not a range.
			if (zoomRect.isVisible() && zoomRect.getWidth() > 5 && zoomRect.getHeight() > 5)
				zoomIn();
			zoomRect.setVisible(false);
			start = null;
		});
		pane.setOnMouseClicked(event -> {
			if (event.getClickCount() == 2) {
				chart.getXAxis().setAutoRanging(true);
				chart.getYAxis().setAutoRanging(true);
			}
		});
	}

	private void zoomIn() {
		ValueAxis<Number> xAxis = (ValueAxis<Number>) chart.getXAxis();
		ValueAxis<Number> yAxis = (ValueAxis<Number>) chart.getYAxis();
		// Corners go from pane to scene to each axis's own coordinates, the space
		// getValueForDisplay reads.
		Point2D topLeft = pane.localToScene(zoomRect.getX(), zoomRect.getY());
		Point2D bottomRight = pane.localToScene(zoomRect.getX() + zoomRect.getWidth(), zoomRect.getY() + zoomRect.getHeight());
		double x0 = xAxis.getValueForDisplay(xAxis.sceneToLocal(topLeft).getX()).doubleValue();
		double x1 = xAxis.getValueForDisplay(xAxis.sceneToLocal(bottomRight).getX()).doubleValue();
		// Screen y grows downward, so the lower y bound comes from the bottom corner and the upper
		// one from the top.
		double y0 = yAxis.getValueForDisplay(yAxis.sceneToLocal(bottomRight).getY()).doubleValue();
		double y1 = yAxis.getValueForDisplay(yAxis.sceneToLocal(topLeft).getY()).doubleValue();
		xAxis.setAutoRanging(false);
		yAxis.setAutoRanging(false);
		xAxis.setLowerBound(x0);
		xAxis.setUpperBound(x1);
		yAxis.setLowerBound(y0);
		yAxis.setUpperBound(y1);
	}
}
