package com.peltera.watchface.galaxyglow.watchface;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.peltera.watchface.galaxyglow.R;

public class WeatherIcons {

    /**
     * One icon per group of condition ids: 2xx thunderstorm, 3xx and 5xx rain, 6xx snow, 7xx mist,
     * 800 clear, 801 to 804 clouds; anything else, -1 (no reading) included, is unknown.
     */
    public static Bitmap getWeatherIcon(int condition, Context context) {
        int id = R.drawable.weather_unknown;
        if (condition >= 200 && condition < 300) id = R.drawable.weather_thunderstorm;
        else if (condition >= 300 && condition < 400 || condition >= 500 && condition < 600) id = R.drawable.weather_rain;
        else if (condition >= 600 && condition < 700) id = R.drawable.weather_snow;
        else if (condition >= 700 && condition < 800) id = R.drawable.weather_mist;
        else if (condition == 800) id = R.drawable.weather_clear;
        else if (condition > 800 && condition <= 804) id = R.drawable.weather_clouds;
        return BitmapFactory.decodeResource(context.getResources(), id);
    }
}
