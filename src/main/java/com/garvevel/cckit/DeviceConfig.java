/*
 * Plain holder for the camera's option lists and hotspot flag, filled through its setters and read
 * by screens through the getters of the single instance CCKit owns. Every list is null until its
 * setter runs. The getters hand back the stored list itself, so a caller that changes it changes
 * what every other reader sees.
 */
package com.garvevel.cckit;

import java.util.List;

import model.OptionItem;

/**
 * The option lists the camera offers (its 3031 reply) and whether it supports the hotspot.
 */
public class DeviceConfig {

    /**
     * Public and written directly; false until someone sets it.
     */
    public boolean hotspotSupported;
    private List<OptionItem> movieSectionOptions;
    private List<OptionItem> drivingGsensorOptions;
    private List<OptionItem> parkingGsensorOptions;
    private List<OptionItem> delayShutdownOptions;
    private List<OptionItem> volumeOptions;

    public List<OptionItem> getMovieSectionOptions() {
        return movieSectionOptions;
    }

    public void setMovieSectionOptions(List<OptionItem> movieSectionOptions) {
        this.movieSectionOptions = movieSectionOptions;
    }

    public List<OptionItem> getDrivingGsensorOptions() {
        return drivingGsensorOptions;
    }

    public void setDrivingGsensorOptions(List<OptionItem> drivingGsensorOptions) {
        this.drivingGsensorOptions = drivingGsensorOptions;
    }

    public List<OptionItem> getParkingGsensorOptions() {
        return parkingGsensorOptions;
    }

    public void setParkingGsensorOptions(List<OptionItem> parkingGsensorOptions) {
        this.parkingGsensorOptions = parkingGsensorOptions;
    }

    public List<OptionItem> getDelayShutdownOptions() {
        return delayShutdownOptions;
    }

    public void setDelayShutdownOptions(List<OptionItem> delayShutdownOptions) {
        this.delayShutdownOptions = delayShutdownOptions;
    }

    public List<OptionItem> getVolumeOptions() {
        return volumeOptions;
    }

    public void setVolumeOptions(List<OptionItem> volumeOptions) {
        this.volumeOptions = volumeOptions;
    }
}
