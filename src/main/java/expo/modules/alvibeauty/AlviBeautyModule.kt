/*
 * Registers a video frame processor under the key "alvi-beauty" with the WebRTC processor registry
 * when the module is created, and exposes that key to JS as a constant. JS calls then replace
 * BeautyLook.current as a whole.
 */
package expo.modules.alvibeauty

import com.oney.WebRTCModule.videoEffects.ProcessorProvider
import com.oney.WebRTCModule.videoEffects.VideoFrameProcessor
import com.oney.WebRTCModule.videoEffects.VideoFrameProcessorFactoryInterface
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class AlviBeautyModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("AlviBeauty")

    Constant("processor") {
      BeautyProcessor.NAME
    }

    OnCreate {
      // Each build call returns BeautyProcessor.shared rather than a new processor.
      ProcessorProvider.addProcessor(BeautyProcessor.NAME, object : VideoFrameProcessorFactoryInterface {
        override fun build(): VideoFrameProcessor = BeautyProcessor.shared
      })
    }

    // Only five values come from JS; fair is carried over from the current look.
    Function("setLook") { smooth: Double, bright: Double, warm: Double, glow: Double, sat: Double ->
      BeautyLook.current = BeautyLook(smooth.toFloat(), bright.toFloat(), warm.toFloat(), glow.toFloat(), sat.toFloat(), BeautyLook.current.fair)
    }

    // copy keeps the other five values unchanged.
    Function("setFair") { fair: Double ->
      BeautyLook.current = BeautyLook.current.copy(fair = fair.toFloat())
    }
  }
}
