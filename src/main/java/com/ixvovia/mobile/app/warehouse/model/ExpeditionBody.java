/*
 * Carries an expedition request made of a Cabecera header of string codes plus either a list of
 * strings (piezas) or a list of Container objects. Which list is filled depends on the constructor
 * used to build it. The outer body and the nested Cabecera are both Parcelable and Serializable,
 * and each writeToParcel writes its fields in the same order as its Parcel constructor reads them.
 * With Gson, the SerializedName on codigo_operador puts that field under the JSON key user_id.
 */
package com.ixvovia.mobile.app.warehouse.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class ExpeditionBody implements Parcelable, Serializable {

    /**
     * cabecera is public as well as having accessors, so code can assign it directly without
     * setCabecera.
     */
    public ExpeditionBody.Cabecera cabecera;
    private ArrayList<String> piezas;
    private ArrayList<Container> containers;

    /**
     * containers stays null with this constructor.
     */
    public ExpeditionBody(ExpeditionBody.Cabecera cabecera, ArrayList<String> piezas) {
        this.cabecera = cabecera;
        this.piezas = piezas;
    }

    /**
     * piezas stays null with this constructor.
     */
    public ExpeditionBody(ExpeditionBody.Cabecera cabecera, ArrayList<Container> containers, String testing_value){
        this.cabecera = cabecera;
        this.containers = containers;
    }

    /**
     * Reads piezas, then cabecera, then containers, which is the order writeToParcel uses and not
     * the order the fields are declared in. Keep both methods in step.
     */
    protected ExpeditionBody(Parcel in) {
        this.piezas = in.createStringArrayList();
        this.cabecera = in.readParcelable(ExpeditionBody.Cabecera.class.getClassLoader());
        // readArrayList returns an untyped list; the Container class loader lets it rebuild the
        // Container elements that writeList stored as Parcelables.
        this.containers = in.readArrayList(Container.class.getClassLoader());
    }

    public static final Parcelable.Creator<ExpeditionBody> CREATOR = new Parcelable.Creator<ExpeditionBody>() {
        @Override
        public ExpeditionBody createFromParcel(Parcel source) {
            return new ExpeditionBody(source);
        }

        @Override
        public ExpeditionBody[] newArray(int size) {
            return new ExpeditionBody[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null piezas or containers list is written as a marker that reads back as null, not as
        // an empty list.
        dest.writeStringList(this.piezas);
        dest.writeParcelable(this.cabecera, flags);
        dest.writeList(this.containers);
    }

    public ExpeditionBody.Cabecera getCabecera() {
        return cabecera;
    }

    public void setCabecera(ExpeditionBody.Cabecera cabecera) {
        this.cabecera = cabecera;
    }

    public ArrayList<String> getPiezas() {
        return piezas;
    }

    public void setPiezas(ArrayList<String> piezas) {
        this.piezas = piezas;
    }

    public ArrayList<Container> getContainers() {
        return containers;
    }

    public void setContainers(ArrayList<Container> containers) {
        this.containers = containers;
    }

    /**
     * Holds nine string codes for the expedition header. Eight come through the constructor, and
     * seal is set only through setSeal, so a freshly built Cabecera has a null seal.
     */
    public static class Cabecera implements Parcelable, Serializable {
        private String codigo_tipo_expedicion;
        private String codigo_incidencia;
        private String codigo_conductor;
        private String codigo_vehiculo;
        private String codigo_recorrido;
        private String unidad_origen;
        private String unidad_destino;
        private String seal;

        /**
         * With Gson this field is read and written under the JSON key user_id, so renaming the
         * Java field does not change the key.
         */
        @SerializedName(value = "user_id")
        private String codigo_operador;

        public Cabecera(String codigo_tipo_expedicion, String codigo_incidencia, String codigo_conductor, String codigo_vehiculo, String codigo_recorrido, String unidad_origen, String unidad_destino, String codigo_operador) {
            this.codigo_tipo_expedicion = codigo_tipo_expedicion;
            this.codigo_incidencia = codigo_incidencia;
            this.codigo_conductor = codigo_conductor;
            this.codigo_vehiculo = codigo_vehiculo;
            this.codigo_recorrido = codigo_recorrido;
            this.unidad_origen = unidad_origen;
            this.unidad_destino = unidad_destino;
            this.codigo_operador = codigo_operador;
        }

        /**
         * Reads the eight strings in constructor order, then seal, matching writeToParcel.
         */
        protected Cabecera(Parcel in) {
            this.codigo_tipo_expedicion = in.readString();
            this.codigo_incidencia = in.readString();
            this.codigo_conductor = in.readString();
            this.codigo_vehiculo = in.readString();
            this.codigo_recorrido = in.readString();
            this.unidad_origen = in.readString();
            this.unidad_destino = in.readString();
            this.codigo_operador = in.readString();
            this.seal = in.readString();
        }

        public static final Creator<Cabecera> CREATOR = new Creator<Cabecera>() {
            @Override
            public Cabecera createFromParcel(Parcel source) {
                return new Cabecera(source);
            }

            @Override
            public Cabecera[] newArray(int size) {
                return new Cabecera[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.codigo_tipo_expedicion);
            dest.writeString(this.codigo_incidencia);
            dest.writeString(this.codigo_conductor);
            dest.writeString(this.codigo_vehiculo);
            dest.writeString(this.codigo_recorrido);
            dest.writeString(this.unidad_origen);
            dest.writeString(this.unidad_destino);
            dest.writeString(this.codigo_operador);
            // seal goes last, matching the Parcel constructor, which reads it last.
            dest.writeString(this.seal);
        }

        public String getSeal() {
            return seal;
        }

        public void setSeal(String seal) {
            this.seal = seal;
        }
    }
}
