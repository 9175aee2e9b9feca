package in.mellavo.guessup_emoji;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

public class ExperimentTest {

    private static Experiment experiment(String variants) throws Exception {
        return new Experiment(new JSONObject("{\"expName\":\"spinner_bet\",\"version\":\"2\",\"gaDim\":3,"
                + "\"variants\":" + variants + "}"));
    }

    @Test
    public void allocationFollowsTheWeights() throws Exception {
        Experiment onlyOn = experiment("[{\"name\":\"bet_off\",\"weight\":0},{\"name\":\"bet_on\",\"weight\":100}]");
        for (int i = 0; i < 50; i++) {
            onlyOn.allocateVariant();
            assertEquals("bet_on", onlyOn.getChosenVariant());
        }
        Experiment even = experiment("[{\"name\":\"a\",\"weight\":1},{\"name\":\"b\",\"weight\":1},{\"name\":\"c\",\"weight\":2}]");
        int[] counts = new int[3];
        for (int i = 0; i < 4000; i++) {
            even.allocateVariant();
            counts[even.getChosenVariant().charAt(0) - 'a']++;
        }
        assertEquals(1000, counts[0], 150);
        assertEquals(1000, counts[1], 150);
        assertEquals(2000, counts[2], 200);
    }

    @Test
    public void noWeightsKeepTheVariantAndAnAssignedOneSurvivesSaving() throws Exception {
        Experiment none = experiment("[{\"name\":\"a\",\"weight\":0}]");
        none.assignVariant("kept");
        none.allocateVariant();
        assertEquals("kept", none.getChosenVariant());

        Experiment exp = experiment("[{\"name\":\"bet_off\",\"weight\":1},{\"name\":\"bet_on\",\"weight\":1}]");
        exp.assignVariant("bet_on");
        Experiment loaded = new Experiment(exp.toJson());
        assertEquals("bet_on", loaded.chosenVariant);
        assertEquals("2", loaded.getVersion());
        assertEquals(3, loaded.gaDim);
        loaded.allocateVariant();
        assertEquals(true, loaded.getChosenVariant().startsWith("bet_"));
    }
}
