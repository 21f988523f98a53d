/*
 * Adapter list of Bluetooth devices that shows each device's name, address and an icon picked from
 * its device class and tinted with the accent color. classToIcon checks exact device classes
 * first, then the printer value, then the major class, and falls back to a help icon. sort orders
 * devices by name, treating a missing name as "Unknown". Rows store a Holder in their tag from
 * newView for bindView to read.
 */
package com.belviria.movil.movilpost.components.list

import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.belviria.movil.movilpost.R
import juno.util.Strings

class BluetoothList(context: Context?): BaseList<BluetoothDevice>(context) {

    /**
     * Exact device class values that map to the computer icon; isDeviceClass checks them before
     * any major class test.
     */
    val CLASS_COMPUTER= arrayOf<Int>(
            BluetoothClass.Device.COMPUTER_DESKTOP,
            BluetoothClass.Device.COMPUTER_LAPTOP,
            BluetoothClass.Device.COMPUTER_SERVER);
    val CLASS_PHONE= arrayOf<Int>(
            BluetoothClass.Device.PHONE_CELLULAR,
            BluetoothClass.Device.PHONE_SMART,
            BluetoothClass.Device.PHONE_UNCATEGORIZED);
    val CLASS_AUDIOVIDEO= arrayOf<Int>(
            BluetoothClass.Device.AUDIO_VIDEO_CAMCORDER,
BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO,
BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE,
BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES,
BluetoothClass.Device.AUDIO_VIDEO_HIFI_AUDIO,
BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER,
BluetoothClass.Device.AUDIO_VIDEO_MICROPHONE,
BluetoothClass.Device.AUDIO_VIDEO_PORTABLE_AUDIO,
BluetoothClass.Device.AUDIO_VIDEO_SET_TOP_BOX,
BluetoothClass.Device.AUDIO_VIDEO_VCR,
BluetoothClass.Device.AUDIO_VIDEO_VIDEO_CAMERA,
BluetoothClass.Device.AUDIO_VIDEO_VIDEO_CONFERENCING,
BluetoothClass.Device.AUDIO_VIDEO_VIDEO_DISPLAY_AND_LOUDSPEAKER,
BluetoothClass.Device.AUDIO_VIDEO_VIDEO_GAMING_TOY,
BluetoothClass.Device.AUDIO_VIDEO_VIDEO_MONITOR,
BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET,
BluetoothClass.Device.AUDIO_VIDEO_UNCATEGORIZED);

    override fun bindView(position: Int, view: View) {
        val device= objects.get(position);
        val holder=view.getTag() as Holder;
        // Names that Strings.isEmpty reports as empty show as "Unknown", the same label sort uses
        // for a null name.
        holder.title.setText(if(Strings.isEmpty(device?.name)) "Unknown" else device?.name)
        holder.description.setText(device?.address)
        val icon= AppCompatResources.getDrawable(this.context,classToIcon(device.bluetoothClass))
        // If no drawable is found, the image view keeps whatever icon it had before.
        if(icon!=null){
            DrawableCompat.setTint(icon,
                    ContextCompat.getColor(context, R.color.colorAccent))
            holder.icon.setImageDrawable(icon)
        }
    }

    /**
     * Example: PHONE_SMART matches CLASS_PHONE and yields the phone icon. A class in none of the
     * lists whose major class is PERIPHERAL yields the port icon. A null class yields the plain
     * Bluetooth icon, and a major class outside the when yields the help icon.
     */
    fun classToIcon(bluetoothClass: BluetoothClass?):Int{
        if(bluetoothClass==null) return R.drawable.ic_action_bluetooth_light;
        val deviceClass=bluetoothClass.deviceClass;
        if(isDeviceClass(CLASS_COMPUTER,deviceClass)) return R.drawable.ic_action_pc_light;
        if(isDeviceClass(CLASS_PHONE,deviceClass)) return R.drawable.ic_action_phone_light;
        if(isDeviceClass(CLASS_AUDIOVIDEO,deviceClass)) return R.drawable.ic_action_audiovideo_light;
        if(deviceClassIsPrinter(deviceClass)) return R.drawable.ic_action_print_light;
        // Reached only when no exact class or printer value matched, so this step picks a broader
        // icon by major category.
        when(bluetoothClass.majorDeviceClass){
            BluetoothClass.Device.Major.AUDIO_VIDEO->return R.drawable.ic_action_audiovideo_light;
            BluetoothClass.Device.Major.COMPUTER->return R.drawable.ic_action_pc_light;
            BluetoothClass.Device.Major.HEALTH->return R.drawable.ic_action_favorite_light;
            BluetoothClass.Device.Major.IMAGING->return R.drawable.ic_action_image_light;
            BluetoothClass.Device.Major.NETWORKING->return R.drawable.ic_action_eth_light;
            BluetoothClass.Device.Major.PERIPHERAL->return R.drawable.ic_action_port_light;
            BluetoothClass.Device.Major.PHONE->return R.drawable.ic_action_phone_light;
            BluetoothClass.Device.Major.TOY->return R.drawable.ic_action_toy_light;
            BluetoothClass.Device.Major.MISC->return R.drawable.ic_action_misc_light;
        }
        return R.drawable.ic_action_help_light;
    }


    private fun isDeviceClass(deviceClassArray:Array<Int>, deviceClass:Int ):Boolean{
        for(i in deviceClassArray){
            if(i==deviceClass) return true;
        }
        return false;
    }

    override fun newView(parent: ViewGroup?): View {
        val convertView= inflater.inflate(R.layout.list_item, parent, false);
        convertView.setTag(Holder(convertView))
        return convertView
    }

    /**
     * String.compareTo is case-sensitive, so "Zebra" sorts before "alpha"; a null name is compared
     * as "Unknown".
     */
    fun sort() {
        sort(Comparator<BluetoothDevice> { o1, o2 ->
            (o1.name ?: "Unknown").compareTo(o2.name ?: "Unknown")
        })
    }

    class Holder (convertView:View){
        val title= convertView.findViewById<TextView>(R.id.title);
        val description=convertView.findViewById<TextView>(R.id.description);
        val icon=convertView.findViewById<ImageView>(R.id.icon);
    }
    // Imaging major class with the printer bit set
    fun deviceClassIsPrinter(deviceClass: Int ):Boolean{
        return deviceClass==1664
    }
}
