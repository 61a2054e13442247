package via.rider;

/**
 * Constants shared across the rider app.
 */
public final class RiderConsts {
    private RiderConsts() {
    }

    public static final class CityIds {
        /**
         * No city: real city ids are above it.
         */
        public static final Long defaultId = -1L;

        private CityIds() {
        }
    }

    public static final class CityConsts {
        public static final int INVALID_CITY_ID = -1;

        private CityConsts() {
        }
    }
}
