package cymenia.parser.railsys7.rollingstock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cymenia.units.Acceleration;

public class TrainDefinitionInfo {
	private String id;
	private String trainClass;
	private String description;

	TrainDefinitionInfo(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	/**
	 * @return the trainClass
	 */
	public String getTrainClass() {
		return trainClass;
	}

	/**
	 * @param trainClass the trainClass to set
	 */
	public void setTrainClass(String trainClass) {
		this.trainClass = trainClass;
	}

	/**
	 * @return the rollingStock
	 */
	public List<IRollingStockInfo> getRollingStocks() {
		return Collections.unmodifiableList(rollingStocks);
	}

	public void addRollingStock(IRollingStockInfo info) {
		this.rollingStocks.add(info);

	}

	/**
	 * @return the acceleration
	 */
	public Acceleration getAcceleration() {
		return acceleration;
	}

	/**
	 * @param acceleration the acceleration to set
	 */
	public void setAcceleration(Acceleration acceleration) {
		this.acceleration = acceleration;
	}

	/**
	 * @return the braking
	 */
	public Acceleration getBraking() {
		return braking;
	}

	/**
	 * @param deacceleration the braking to set
	 */
	public void setBraking(Acceleration deacceleration) {
		this.braking = deacceleration;
	}

	/**
	 * @return the isETCS2
	 */
	public boolean isETCS2() {
		return isETCS2;
	}

	/**
	 * @param isETCS2 the isETCS2 to set
	 */
	public void setETCS2(boolean isETCS2) {
		this.isETCS2 = isETCS2;
	}

	/**
	 * @return the isETCS3
	 */
	public boolean isETCS3() {
		return isETCS3;
	}

	/**
	 * @param isETCS3 the isETCS3 to set
	 */
	public void setETCS3(boolean isETCS3) {
		this.isETCS3 = isETCS3;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	private List<IRollingStockInfo> rollingStocks = new ArrayList<IRollingStockInfo>();
	private Acceleration acceleration;
	private Acceleration braking;
	private boolean isETCS2;
	private boolean isETCS3;

}
