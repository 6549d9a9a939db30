package cymenia.simulation.runingdynamics;

import java.util.List;

import cymenia.rollingstock.dto.TractiveEffect;
import cymenia.rollingstock.dto.TrainDefinition;
import cymenia.rollingstock.dto.VehicleDefinition;
import cymenia.units.Force;
import cymenia.units.Velocity;

/**
 * Eine Utility-Klasse zur Berechnung von Kräften im Zusammenhang mit einer Zug-Definition und Geschwindigkeit.
 */
public class ForceCalculator {

    /**Berechnet den Widerstand eines gegebenen Zuges bei einer bestimmten Geschwindigkeit.
     @param trainDef Die Definition des Zuges.
     @param velocity Die Geschwindigkeit des Zuges.
     @return Der berechnete Widerstand als `Force`.
     */
    public static Force calculateResistance(TrainDefinition trainDef, Velocity velocity){
        double newton = 0.0;
        List<VehicleDefinition> vehicleDefinitions = trainDef.generateVehicleDefinitions();
        for (VehicleDefinition vehicleDef : vehicleDefinitions){
            if (vehicleDef.hasTractive()) {
                newton += calculateResistanceForLocomotiv(vehicleDef, velocity).getNewton();
            }
        }
        return Force.fromNewton(newton);
    }

    private static Force calculateResistanceForLocomotiv(VehicleDefinition vehicleDef, Velocity velocity){
        if (vehicleDef.getResistanceCoefficient() != null){
            double v = velocity.getKilometerPerHour();
            double newton = vehicleDef.getResistanceCoefficient().getConstantFactor().getNewton() + vehicleDef.getResistanceCoefficient().getLinearFactor()*v
                    + vehicleDef.getResistanceCoefficient().getQuadraticFactor()*v*v;
            return Force.fromNewton(newton);
        }
        return Force.fromNewton(0);
    }

    /**Berechnet die Traktionskraft eines gegebenen Zuges bei einer bestimmten Geschwindigkeit.
     *
     * @param trainDef Die Definition des Zuges.
     * @param velocity Die Geschwindigkeit des Zuges.
     * @return Die berechnete Traktionskraft als `Force`.
     */
    public static Force calculateTractiveForce(TrainDefinition trainDef, Velocity velocity){
        double newton = 0.0;
        List<VehicleDefinition> vehicleDefinitions = trainDef.generateVehicleDefinitions();
        for (VehicleDefinition vehicleDef : vehicleDefinitions){
            if (!vehicleDef.hasTractive()) continue;

            for (TractiveEffect tractiveEffect : vehicleDef.getTractiveEfforts()){
                boolean isMoreThanLowerLimit = velocity.getKilometerPerHour() >= tractiveEffect.getStartV().getKilometerPerHour();
                boolean isNotMoreThanUpperLimit = velocity.getKilometerPerHour() <= tractiveEffect.getEndV().getKilometerPerHour();

                if (Math.abs(velocity.getKilometerPerHour()-tractiveEffect.getEndV().getKilometerPerHour()) < 1e-6) isNotMoreThanUpperLimit = true;
                if (isMoreThanLowerLimit && isNotMoreThanUpperLimit){
                    double f1 = tractiveEffect.getStartF().getNewton();
                    double f2 = tractiveEffect.getEndF().getNewton();
                    double v1 = tractiveEffect.getStartV().getKilometerPerHour();
                    double v2 = tractiveEffect.getEndV().getKilometerPerHour();
                    double b = (f2*v2-f1*v1) / (v2-v1);
                    double k = f1*v1 - b*v1;

                    newton += velocity.getKilometerPerHour() == 0 ? f1 : k/velocity.getKilometerPerHour() + b;
                    break;
                }
            }
        }
        return Force.fromNewton(newton);
    }
}
